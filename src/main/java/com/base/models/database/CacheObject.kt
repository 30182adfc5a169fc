package com.base.models.database

/**
 * Wraps a raw service response so it can be stored in SnappyDB as an object. Null until set.
 */
class CacheObject(var responseString: String? = null)
