/*
 * Turns JSON text into nested Kotlin values with a recursive-descent Reader whose methods share
 * one cursor. parse reads a single value, then end() rejects anything but trailing whitespace, and
 * the result must be an object. Each Reader method starts at the cursor and leaves it just past
 * what it consumed. Every number comes out as a Double.
 */
package com.nx.android.data

/**
 * A parser that keeps an object's members in their own order. Values come out
 * as maps and lists, strings, numbers, booleans and nulls.
 */
object OrderedJson {
  class JSONError(message: String) : Exception(message)

  fun parse(text: String): Map<String, Any?> {
    val reader = Reader(text)
    val out = reader.value()
    reader.end()
    /**
     * A top-level array or scalar parses without error but fails this cast, so it is reported as a
     * JSONError.
     */
    return out as? Map<String, Any?> ?: throw JSONError("the text is not an object")
  }

  private class Reader(private val s: String) {
    /**
     * The cursor into s; it may equal s.length once all input is consumed, so reads check i <
     * s.length first.
     */
    var i = 0

    fun end() {
      skip()
      if (i < s.length) throw JSONError("there is text after the value")
    }

    fun skip() {
      while (i < s.length && s[i].isWhitespace()) i++
    }

    fun value(): Any? {
      skip()
      if (i >= s.length) throw JSONError("the text ends too early")
      val c = s[i]
      // The first character alone picks the branch; anything unlisted, including stray
      // punctuation, falls to num(), which rejects it when no number character follows.
      return when (c) {
        '{' -> obj()
        '[' -> arr()
        '"' -> str()
        't' -> lit("true", true)
        'f' -> lit("false", false)
        'n' -> lit("null", null)
        else -> num()
      }
    }

    private fun obj(): Map<String, Any?> {
      val out = linkedMapOf<String, Any?>() // linked: the first place a key holds must survive
      i++
      skip()
      if (i < s.length && s[i] == '}') {
        i++
        return out
      }
      while (true) {
        skip()
        if (i >= s.length || s[i] != '"') throw JSONError("a member's name")
        val key = str()
        skip()
        if (i >= s.length || s[i] != ':') throw JSONError("a member's colon")
        i++
        out[key] = value()
        skip()
        if (i >= s.length) throw JSONError("the object ends too early")
        when (s[i]) {
          ',' -> i++
          '}' -> {
            i++
            return out
          }
          else -> throw JSONError("a member's comma")
        }
      }
    }

    private fun arr(): List<Any?> {
      val out = mutableListOf<Any?>()
      i++
      skip()
      if (i < s.length && s[i] == ']') {
        i++
        return out
      }
      while (true) {
        out.add(value())
        skip()
        if (i >= s.length) throw JSONError("the array ends too early")
        when (s[i]) {
          ',' -> i++
          ']' -> {
            i++
            return out
          }
          else -> throw JSONError("an item's comma")
        }
      }
    }

    private fun str(): String {
      // This skips the opening quote; the caller has already checked that it is there.
      i++
      val out = StringBuilder()
      while (i < s.length) {
        val c = s[i]
        if (c == '"') {
          i++
          return out.toString()
        }
        if (c != '\\') {
          out.append(c)
          i++
          continue
        }
        i++
        if (i >= s.length) throw JSONError("an escape ends too early")
        when (val e = s[i]) {
          '"' -> out.append('"')
          '\\' -> out.append('\\')
          '/' -> out.append('/')
          'n' -> out.append('\n')
          'r' -> out.append('\r')
          't' -> out.append('\t')
          'b' -> out.append('\b')
          'f' -> out.append('\u000C')
          'u' -> {
            if (i + 4 >= s.length) throw JSONError("a unicode escape")
            out.append(s.substring(i + 1, i + 5).toInt(16).toChar())
            // Together with the shared i++ below, this moves past the fourth hex digit.
            i += 4
          }
          else -> throw JSONError("an escape: $e")
        }
        i++
      }
      throw JSONError("a string ends too early")
    }

    private fun lit(word: String, value: Any?): Any? {
      // The whole word must match at i, so "tru" or "nul" is rejected.
      if (!s.startsWith(word, i)) throw JSONError("a literal")
      i += word.length
      return value
    }

    private fun num(): Double {
      val start = i
      while (i < s.length && (s[i].isDigit() || s[i] in "-+.eE")) i++
      if (start == i) throw JSONError("a number")
      return s.substring(start, i).toDouble()
    }
  }
}
