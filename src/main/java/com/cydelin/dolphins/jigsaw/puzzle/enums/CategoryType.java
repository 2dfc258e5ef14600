/*
 * Four kinds of category that a picture pack can be.
 */
package com.cydelin.dolphins.jigsaw.puzzle.enums;

public enum CategoryType {
    FREE_PACK, CUSTOM_PHOTO, SOCIAL_PACK, SHOP_PACK
}
