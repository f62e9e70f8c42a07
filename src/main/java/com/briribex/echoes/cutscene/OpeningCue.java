package com.briribex.echoes.cutscene;

public enum OpeningCue {
    /** Black bars slide in and the screen fades to black. */
    LETTERBOX,
    /** The black holds while the camera shakes. */
    SHAKE,
    FLASH_VILLAGE,
    FLASH_HOUSE,
    FLASH_FOREST,
    FLASH_MINE,
    FLASH_CROPS,
    /** Chronos' opening line appears. */
    DIALOGUE,
    /** Chronos hands the player the Chronicle. */
    HOLD_CHRONICLE,
    /** Fade back into gameplay. */
    FADE
}
