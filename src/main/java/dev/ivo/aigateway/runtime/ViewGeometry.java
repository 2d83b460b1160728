package dev.ivo.aigateway.runtime;

/**
 * Holds only the View value type.
 */
public final class ViewGeometry {

    /**
     * One entry of the render plan: which source crop is drawn onto which part of the tile,
     * in source and destination pixel coordinates.
     */
    public static final class View {
        /**
         * Source edges are whole pixels of the frame; destination edges are fractional because
         * letterboxing scales to non-integer sizes.
         */
        public final int srcL, srcT, srcR, srcB;
        public final float dstL, dstT, dstR, dstB;

        public View(int srcL, int srcT, int srcR, int srcB, float dstL, float dstT, float dstR, float dstB) {
            this.srcL = srcL; this.srcT = srcT; this.srcR = srcR; this.srcB = srcB;
            this.dstL = dstL; this.dstT = dstT; this.dstR = dstR; this.dstB = dstB;
        }
    }
}
