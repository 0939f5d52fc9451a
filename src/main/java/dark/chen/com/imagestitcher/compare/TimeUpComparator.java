/*
 * Sorts photos oldest first: a smaller addTime comes earlier, and equal times compare as 0.
 */
package dark.chen.com.imagestitcher.compare;

import java.util.Comparator;

import me.iwf.photopicker.entity.Photo;

public class TimeUpComparator implements Comparator<Photo> {

    @Override
    public int compare(Photo p1, Photo p2) {
        return p1.addTime < p2.addTime ? -1 : p1.addTime > p2.addTime ? 1 : 0;
    }
}
