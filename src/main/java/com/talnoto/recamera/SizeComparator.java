/*
 * Orders sizes by pixel area, smallest first, by subtracting the areas: 640x480 (307200) sorts
 * before 1280x720 (921600).
 */
package com.talnoto.recamera;

import java.util.Comparator;

/**
 * A comparator that compares sizes by area
 */
final class SizeComparator implements Comparator<PreviewSize> {
    final AbstractCameraFragment host;

    SizeComparator(AbstractCameraFragment host) {
        this.host = host;
    }

    @Override
    public final int compare(PreviewSize lhs, PreviewSize rhs) {
        final int rAreaSize = rhs.width * rhs.height;
        final int lAreaSize = lhs.width * lhs.height;
        return lAreaSize - rAreaSize;
    }
}
