/*
 * Annotation type with no elements, serving only to hold a string constant.
 */
package com.base.models.bookshelf;

public @interface TextPrimary {
    /**
     * Fields declared in an annotation are implicitly public, static and final.
     */
    String ARABIC = "ara";

}
