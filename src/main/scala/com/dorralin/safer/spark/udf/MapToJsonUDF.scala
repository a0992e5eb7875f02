/*
 * A Spark UDF that serialises a string-to-double map to a JSON object string with Jackson, sorting
 * keys so equal maps give identical text. Null or empty maps give an empty string rather than
 * "{}".
 */
package com.dorralin.safer.spark.udf

import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import org.apache.spark.sql.api.java.UDF1
import org.apache.spark.sql.catalyst.expressions.ExpressionDescription

@ExpressionDescription(
  usage ="""
    _FUNC_(map[string,double]) - Return Json string from Map""",
  examples = """
    Examples:
      >  SELECT _FUNC_(map('a' -> 4.0, 'b' -> 2.0, '4' -> 1.0));
          '{"4":1.0,"a":4.0,"b":2.0}'
      >  SELECT _FUNC_(null);
          ''
             """)
class MapToJsonUDF extends UDF1[Map[String, Double], String] {

  /**
   * Transient and lazy, so the mapper is not shipped with the serialised UDF and is built on first
   * use in each JVM.
   */
  @transient private lazy val mapper = JsonMapper
    .builder()
    .build()
    .registerModule(DefaultScalaModule)
    .configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true)

  override def call(v: Map[String, Double]): String = {
    v match {
      case null => ""
      case x if x.isEmpty => ""
      case _ => mapper.writeValueAsString(v)
    }
  }
}
