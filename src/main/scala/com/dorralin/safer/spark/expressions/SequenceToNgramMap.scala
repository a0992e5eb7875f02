/*
 * Counts the n-grams of a string array as a Spark Catalyst expression, returning a map from each
 * joined window of n consecutive elements to its occurrence count as a double. The interpreted
 * path, nullSafeEval, hands the converted inputs to the companion's seqToNgramMap, while doGenCode
 * emits Java that repeats the same steps with a mutable OpenHashMap. Both paths replace null
 * elements with a placeholder string and return an empty map when the array has fewer than n
 * elements.
 */
package com.dorralin.safer.spark.expressions

import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.codegen.{CodegenContext, ExprCode}
import org.apache.spark.sql.catalyst.util.{ArrayBasedMapData, ArrayData}
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

import scala.collection.Map

object SequenceToNgramMap {

  /**
   * Null array elements are replaced by this placeholder so that windows containing them are still
   * joined and counted.
   */
  private val missing = UTF8String.fromString("==Missing==")

  /**
   * For example, ["a","b","c"] with size 2 and sep "-" gives windows [a,b] and [b,c], so the
   * result is {"a-b":1.0,"b-c":1.0}, while ["a","a","a"] gives {"a-a":2.0} because groupBy merges
   * equal keys.
   */
  def seqToNgramMap(values: Array[UTF8String], sliding_size: Int, sep: UTF8String): Map[_ <: UTF8String, Double] = {
    if (values.length >= sliding_size) {
      values
        .map(value => Option(value).getOrElse(missing))
        .sliding(sliding_size).toSeq
        .map(seq => UTF8String.fromString(seq.mkString(sep.toString)))
        .groupBy(identity)
        .mapValues(_.size.toDouble)
    } else Map()
  }
}

/**
  * Extracts a map<string, double> that counts each n-length sequence token
  */
@ExpressionDescription(
  usage = """_FUNC_(seq, n, sep) - Extracts map(string, long) that counts each n-length sequence token.""",
  arguments = """
    Arguments:
      * seq - a array of strings
      * n - length of sequence tokens
      * sep - seperator""",
  examples = """
    Examples:
      > SELECT _FUNC_(['a', 'b', 'c'], 2);
       {'ab': 1.0, 'bc': 1.0}
  """
)
case class SequenceToNgramMap(seq: Expression, n: Expression, sep: Expression) extends TernaryExpression
  with ImplicitCastInputTypes {

  override def first: Expression = seq
  override def second: Expression = n
  override def third: Expression = sep

  override protected def withNewChildrenInternal(newFirst: Expression, newSecond: Expression, newThird: Expression): Expression = copy(newFirst, newSecond, newThird)

  /**
   * Spark calls this only when all three inputs are non-null; otherwise the whole result is null.
   */
  override def nullSafeEval(input1: Any, input2: Any, input3: Any): Any = {
    val values = input1.asInstanceOf[ArrayData].toArray[UTF8String](StringType)
    val n = input2.asInstanceOf[Int]
    val sep = input3.asInstanceOf[UTF8String]
    val counts = SequenceToNgramMap.seqToNgramMap(values, n, sep)
    ArrayBasedMapData(counts)
  }

  /**
   * Each window ends at an index idx starting from n-1. For n=3, shift is 2, so the first loop
   * fills only indices 0 and 1, and the main loop then covers windows [0..2], [1..3] and so on. An
   * absent key comes back as None, which counts as 1.0; the converters pass keys and values to
   * ArrayBasedMapData unchanged.
   */
  override def doGenCode(ctx: CodegenContext, ev: ExprCode): ExprCode = {
    val arrayBasedMapData = classOf[ArrayBasedMapData].getName
    val option = classOf[Option[_]].getName
    val none = ctx.addReferenceObj("none", None)
    val UTF8StringAbstractFunction1 = classOf[scala.runtime.AbstractFunction1[_, _]].getName
    val UTF8StringFunction1 = classOf[scala.Function1[_, _]].getName
    val doubleAbstractFunction1 = classOf[scala.runtime.AbstractFunction1[_, _]].getName
    val doubleFunction1 = classOf[scala.Function1[_, _]].getName
    val stringType = ctx.addReferenceObj("stringType", StringType)
    val map = classOf[scala.collection.mutable.Map[_, _]].getName
    val hashMap = classOf[scala.collection.mutable.OpenHashMap[_, _]].getName
    nullSafeCodeGen(ctx, ev, (input1, input2, input3) =>
      s"""
      ${UTF8StringFunction1} keyConverter = new ${UTF8StringAbstractFunction1}() {
          public Object apply(Object v) {
             return v;
          }
      };

      ${doubleFunction1} valConverter = new ${doubleAbstractFunction1}() {
          public Object apply(Object v) {
             return v;
          }
      };

      UTF8String[] values = (UTF8String[])${input1}.toArray(
        ${stringType}, scala.reflect.ClassManifestFactory.fromClass(UTF8String.class)
      );
      int n = (int)${input2};
      ${option} v = null;
      int shift = n - 1;
      UTF8String k = null;
      UTF8String sep = (UTF8String)${input3};
      ${map} counts = new ${hashMap}();

      if (values.length >= n) {
        UTF8String missing = UTF8String.fromString("==Missing==");
        for (int idx = 0; idx < shift; idx++) {
          if (values[idx] == null) values[idx] = missing;
        }
        for (int idx = shift; idx < values.length; idx++) {
          if (values[idx] == null) values[idx] = missing;
          k = UTF8String.concatWs(sep, (UTF8String[])java.util.Arrays.copyOfRange(values, idx - shift, idx + 1));
          v = counts.get(k);
          counts.update(k, v == ${none} ? 1.0 : ((Double)v.get()).doubleValue() + 1.0);
        }
      }

      ${ev.value} = ${arrayBasedMapData}.apply(counts, keyConverter, valConverter);""")
  }

  override def dataType: DataType = MapType(StringType, DoubleType)

  /**
   * Because the expression mixes in ImplicitCastInputTypes, the analyzer casts arguments to these
   * types, which is why nullSafeEval can cast its inputs directly.
   */
  override def inputTypes: Seq[DataType] = Seq(ArrayType(StringType), IntegerType, StringType)

  override def prettyName: String = "dr_seq_to_ngram_map"
}
