package com.dorralin.safer.spark

package object expressions {
  // transform_values(map, (k, v) -> expr) is served by Spark itself.
  type TransformValues = org.apache.spark.sql.catalyst.expressions.TransformValues
}
