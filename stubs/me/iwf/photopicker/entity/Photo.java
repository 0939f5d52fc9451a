package me.iwf.photopicker.entity;

/**
 * Stand-in for the photo-picker library's Photo entity (the library is not served): the fields
 * that MainAdapter, the comparators and ImageMaker read and write.
 */
public class Photo {

    public int id;
    public String path;
    public long addTime;
    public boolean isLock;

    public Photo(int id, String path, long addTime) {
        this.id = id;
        this.path = path;
        this.addTime = addTime;
    }
}
