package com.dorralin.safer.spark.udf

import org.apache.spark.sql.api.java.UDF1
import org.apache.spark.sql.catalyst.expressions.ExpressionDescription
import org.chasen.mecab.Tagger

@ExpressionDescription(
  usage ="""
    _FUNC_(string) - Return an array of Japanese string""",
  examples = """
    Examples:
      >  SELECT _FUNC_("太郎は二郎にこの本を渡した");
         Array("太郎", "は", "二郎", "に", "この", "本", "を", "渡し", "た")
      >  SELECT _FUNC_(null);
          ''
             """)
class MecabTokenizerUDF extends UDF1[String, Array[String]] {

  // @todo: fix this number to a realistic one
  val UPPER_LIMIT_CHARACTERS = 350000
  /**
   * Control, mark, punctuation, symbol and separator runs are collapsed to a single space before
   * tokenizing.
   */
  val nonalphanum = """[\p{C}|\p{M}|\p{P}|\p{S}|\p{Z}|]+""".r

  // Loads the MeCab JNI library and creates a tagger in wakati-gaki (space-separated) mode
  @transient lazy val tagger = {
    // The native library must be loadable on every executor. The lazy transient Tagger is created
    // there rather than serialized.
    System.loadLibrary("MeCabJNI")
    new Tagger("-Owakati")
  }

  override def call(v: String): Array[String] = {
    v match {
      // Null and empty input give a one-element array holding "", not an empty array.
      case null => Array("")
      case s if s == "" => Array("")
      case s if s.length <= UPPER_LIMIT_CHARACTERS => {
        val s1 = nonalphanum.replaceAllIn(s.toLowerCase(), " ")
        // Wakati output ends with a line break and separates tokens with spaces, hence the strip,
        // trim and split.
        tagger.parse(s1).stripLineEnd.trim.split(" ")
      }
      // Longer input is cut to the first UPPER_LIMIT_CHARACTERS chars before tokenizing.
      case s if s.length > UPPER_LIMIT_CHARACTERS => {
        // @todo: is this enough memory or we will get stack overflow? I do not understand this well enough
        val s1 = nonalphanum.replaceAllIn(s.substring(0, UPPER_LIMIT_CHARACTERS).toLowerCase(), " ")
        tagger.parse(s1).stripLineEnd.trim.split(" ")
      }
    }
  }
}
