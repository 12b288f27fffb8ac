package com.talnoto.recamera;

/**
 * Whether autofocus runs before only the first picture of a sequence or before every picture.
 */
enum FocusBehaviour {
    FIRST_PICTURE,
    EVERY_PICTURE
}
