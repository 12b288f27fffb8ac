package com.talnoto.recamera;

/**
 * Flash choices: FLASH is always on, NOFLASH always off.
 */
enum FlashMode {
    AUTO,
    FLASH,
    NOFLASH
}
