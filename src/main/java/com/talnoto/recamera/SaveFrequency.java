package com.talnoto.recamera;

/**
 * Whether saving covers only the first picture of a sequence or every picture.
 */
enum SaveFrequency {
    FIRST_PICTURE,
    EVERY_PICTURE
}
