/*
 * Implements a Spark SQL expression that returns every non-overlapping whole match of a Java
 * regular expression in a string, as an array of strings. The interpreted path and the generated
 * code follow the same steps. They recompile the pattern only when the regexp value differs from
 * the last one seen, then collect each match found by repeated find calls. The cached regexp and
 * pattern live in transient fields for interpreted mode and in mutable state of the generated
 * class for codegen. A null subject or regexp yields null.
 */
package com.dorralin.safer.spark.expressions

import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.codegen.{CodegenContext, ExprCode}
import org.apache.spark.sql.catalyst.util.GenericArrayData
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

import java.util.regex.{Pattern, MatchResult}
import scala.collection.mutable.ArrayBuffer

@ExpressionDescription(
  arguments = """
    Arguments:
      * str - a string expression 
      * regexp - a string expression for regexp""",
  usage = """_FUNC_(str, regexp) - Extracts array[string] that matches `regexp`.""",
  examples = """
    Examples:
      > SELECT _FUNC_('hello examplecorp 2019', '[\pL\pN\_]{2,}');
       [hello, examplecorp, 2019]
  """)
case class RegExpExtractArray(subject: Expression, regexp: Expression)
    extends BinaryExpression with ImplicitCastInputTypes {

  override def left: Expression = subject
  override def right: Expression = regexp

  override protected def withNewChildrenInternal(newLeft: Expression, newRight: Expression): Expression =
    copy(subject = newLeft, regexp = newRight)

  /**
   * These fields start as null and are reset after deserialization, so the first row always
   * compiles the pattern.
   */
  @transient private var lastRegex: UTF8String = _
  @transient private var pattern: Pattern = _

  override def nullSafeEval(s: Any, p: Any): Any = {
    // On the first call p.equals(null) is false, which forces compilation. A regexp that stays the
    // same across rows compiles only once.
    if (!p.equals(lastRegex)) {
      // regex value changed
      lastRegex = p.asInstanceOf[UTF8String].clone()
      pattern = Pattern.compile(lastRegex.toString)
    }
    val result = new ArrayBuffer[UTF8String]
    val m = pattern.matcher(s.toString)
    // Each find resumes after the previous match, so matches never overlap. group() returns the
    // whole match, not a capturing group.
    while (m.find) {
      val mr: MatchResult = m.toMatchResult
      val group = mr.group()
      result += UTF8String.fromString(group)
    }
    // A subject with no matches gives an empty array, not null.
    new GenericArrayData(result)
  }

  override def dataType: DataType = ArrayType(StringType)

  override def inputTypes: Seq[DataType] = Seq(StringType, StringType)

  override def prettyName: String = "dr_regexp_match_all"

  /**
   * Emits Java that mirrors nullSafeEval. The cache fields are registered as class-level state so
   * they persist across rows.
   */
  override def doGenCode(ctx: CodegenContext, ev: ExprCode): ExprCode = {

    val classNamePattern = classOf[Pattern].getCanonicalName
    val matcher = ctx.freshName("matcher")
    val matchResult = ctx.freshName("matchResult")

    // addMutableState returns a unique field name, so several instances of this expression in one
    // generated class do not collide.
    val termLastRegex = ctx.addMutableState("UTF8String", "lastRegex")
    val termPattern = ctx.addMutableState(classNamePattern, "pattern")

    val genericArrayData = classOf[GenericArrayData].getName
    val builder = ctx.freshName("collectionBuilder")

    // The isNull assignment is emitted only for a nullable expression. Otherwise this string is
    // empty and nothing is written.
    val setEvNotNull = if (nullable) {
      s"${ev.isNull} = false;"
    } else {
      ""
    }

    // The body runs only when both children are non-null. subject and regexp are the generated
    // variables holding their values.
    nullSafeCodeGen(ctx, ev, (subject, regexp) => {
      s"""
      java.util.List<String> $builder = new java.util.ArrayList();
      if (!$regexp.equals($termLastRegex)) {
        // regex value changed
        $termLastRegex = $regexp.clone();
        $termPattern = $classNamePattern.compile($termLastRegex.toString());
      }
      java.util.regex.Matcher $matcher = $termPattern.matcher($subject.toString());
      while ($matcher.find()) {
        java.util.regex.MatchResult $matchResult = $matcher.toMatchResult();
        $builder.add(UTF8String.fromString($matchResult.group()));
      }
      if (!$builder.isEmpty()) {
          $setEvNotNull
      }
      ${ev.value} = new $genericArrayData($builder.toArray());"""
    })
  }

}
