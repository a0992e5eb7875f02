/*
 * Turns a Spark Row into a map from column name to that column's value. Two UDFs follow the same
 * steps: read the field names from the row's schema, drop the fields whose value is null, then
 * read each remaining value as a Double or as a String.
 */
package com.dorralin.safer.spark.udf

import org.apache.spark.sql.Row
import org.apache.spark.sql.api.java.UDF1
import org.apache.spark.sql.catalyst.expressions.ExpressionDescription

import scala.collection.Map

@ExpressionDescription(
  arguments =
    """
    Arguments:
      * Row""",
  usage = """_FUNC_(row) - Create a Map[String,Double] for a row where key is a column name and value is value from column""",
  examples =
    """
    Examples:
          Input:
                +---+---+---+---+
                |  A|  B|  C|  D|
                +---+---+---+---+
                |  1|  2|  3|  5|
                +---+---+---+---+
          Output:
                Map("A" -> 1, "B" -> 2, "C" -> 3, "D" -> 4)
    """
)
class ColToMapWithDoubleUDF extends UDF1[Row, Map[String, Double]] {
  override def call(row: Row): Map[String, Double] = {
    // Null columns are left out, so the map can have fewer entries than the row has columns, and a
    // row that is entirely null gives an empty map.
    row.schema
      .fieldNames
      .filter(field => !row.isNullAt(row.fieldIndex(field)))
      .map(field => {
        // Each value is read with getAs[Double], so every non-null column is expected to hold a
        // double.
        field -> row.getAs[Double](field)
      })
      .toMap
  }
}

@ExpressionDescription(
  arguments =
    """
    Arguments:
      * Row""",
  usage = """_FUNC_(row) - Create a Map[String,String] for a row where key is a column name and value is value from column""",
  examples =
    """
    Examples:
       Input:
           +---+---+---+---+
           |  A|  B|  C|  D|
           +---+---+---+---+
           |  1|  2|  3|  5|
           +---+---+---+---+
       Output:
           Map("A" -> "1", "B" -> "2", "C" -> "3", "D" -> "4")
    """
)
class ColToMapWithStrUDF extends UDF1[Row, Map[String, String]] {
  override def call(row: Row): Map[String, String] = {
    row.schema
      .fieldNames
      .filter(field => !row.isNullAt(row.fieldIndex(field)))
      .map(field => {
        // Each value is read with getAs[String], so every non-null column is expected to hold a
        // string.
        field -> row.getAs[String](field)
      })
      .toMap
  }
}
