/*
 * Maps each tracked book reading event to the fixed key-value string it carries.
 */
package com.base.enums

enum class LogentriesEventsEnum(val value: String) {
  BOOK_WAS_OPEN("e=0"),
  BOOK_WAS_READ("e=1"),
  BOOK_WAS_READ_FIVE_OR_MORE_PAGES("e=2"),
  BOOK_WAS_READ_10_OR_MORE_PROCENT("e=3"),
  BOOK_TIME_WAS_OPEN("e=5"),
}
