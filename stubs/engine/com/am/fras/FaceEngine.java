/*
 * Stand-in for the native face engine (com.am.fras), which cannot be had here. It does plain image
 * work on an upright luma image: a face is a 4-connected region of bright pixels (luma >= 128)
 * covering at least 2% of the image, and the mouth is the dark pixels (luma < 64) in the middle half
 * of the lower third of the face's box.
 */
package com.am.fras;

public class FaceEngine {
    private static final int BRIGHT = 128;
    private static final int DARK = 64;

    /**
     * A face's box; right and bottom are exclusive.
     */
    public class DetectionResult {
        int left;
        int top;
        int right;
        int bottom;
    }

    /**
     * How many faces the w x h image holds; the largest one's box goes into result.
     */
    public int detectFace(byte[] luma, int w, int h, DetectionResult result) {
        int minArea = w * h / 50;
        boolean[] seen = new boolean[w * h];
        int[] stack = new int[w * h];
        int faces = 0;
        int largest = 0;
        for (int start = 0; start < w * h; start++) {
            if (seen[start] || (luma[start] & 255) < BRIGHT) {
                continue;
            }
            int size = 0;
            int depth = 0;
            int left = w, top = h, right = 0, bottom = 0;
            seen[start] = true;
            stack[depth++] = start;
            while (depth > 0) {
                int p = stack[--depth];
                int x = p % w;
                int y = p / w;
                size++;
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x + 1);
                bottom = Math.max(bottom, y + 1);
                if (x > 0) {
                    depth = push(luma, seen, stack, depth, p - 1);
                }
                if (x < w - 1) {
                    depth = push(luma, seen, stack, depth, p + 1);
                }
                if (y > 0) {
                    depth = push(luma, seen, stack, depth, p - w);
                }
                if (y < h - 1) {
                    depth = push(luma, seen, stack, depth, p + w);
                }
            }
            if (size >= minArea) {
                faces++;
                if (size > largest) {
                    largest = size;
                    result.left = left;
                    result.top = top;
                    result.right = right;
                    result.bottom = bottom;
                }
            }
        }
        return faces;
    }

    /**
     * Puts pixel q on the stack when it is bright and not yet seen; returns the new depth.
     */
    private static int push(byte[] luma, boolean[] seen, int[] stack, int depth, int q) {
        if (!seen[q] && (luma[q] & 255) >= BRIGHT) {
            seen[q] = true;
            stack[depth++] = q;
        }
        return depth;
    }

    /**
     * Height over width of the dark pixels in the middle half of the lower third of the face's box,
     * or -1 when there are none.
     */
    public float checkMouthCloseByRect(byte[] luma, int w, int h, DetectionResult face) {
        int quarter = (face.right - face.left) / 4;
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = face.top + (face.bottom - face.top) * 2 / 3; y < face.bottom; y++) {
            for (int x = face.left + quarter; x < face.right - quarter; x++) {
                if ((luma[y * w + x] & 255) < DARK) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            return -1f;
        }
        return (float) (bottom - top + 1) / (right - left + 1);
    }
}
