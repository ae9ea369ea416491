/*
 * Replacement for the flipview library's OverFlipMode, written from its callers
 * (StartFlipFragment): the way a FlipView reacts to a swipe past its first or last page.
 */
package se.emilsjolander.flipview;

/**
 * Only GLOW here; the library also has RUBBER_BAND.
 */
public enum OverFlipMode {
    /** The page stays put; the over-flip is only reported to the OnOverFlipListener. */
    GLOW
}
