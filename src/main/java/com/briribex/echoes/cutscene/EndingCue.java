package com.briribex.echoes.cutscene;

/** Client presentation cues for the ending cinematic. */
public enum EndingCue {
    LETTERBOX,
    SHAKE,
    SILENCE,
    FLASH_HOUSE,
    FLASH_FARM,
    FLASH_MINE,
    FLASH_VILLAGE,
    FLASH_EXPLORE,
    NARRATOR,
    BRANCH_RECLAIMED,
    BRANCH_NEW,
    GIFT,
    HOLD_FRAGMENT,
    FADE,
    CREDITS,
    CLEAR
}
