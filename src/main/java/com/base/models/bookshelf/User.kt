/*
 * Declares User as an empty class with no properties or behavior.
 */
package com.base.models.bookshelf

class User
