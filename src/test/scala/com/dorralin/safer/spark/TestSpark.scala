package com.dorralin.safer.spark

import com.dorralin.safer.spark.extensions.SAFER
import com.dorralin.safer.spark.listeners.SaferSparkListener
import org.apache.spark.sql.SparkSession

/** One local SparkSession for every test class, with the library registered as a caller does. */
object TestSpark {
  lazy val spark: SparkSession = {
    val session = SparkSession.builder()
      .master("local[2]")
      .config("spark.ui.enabled", "false")
      .config("spark.sql.shuffle.partitions", "4")
      .config("spark.extraListeners", classOf[SaferSparkListener].getName)
      .config("spark.sql.queryExecutionListeners", classOf[SaferSparkListener].getName)
      .getOrCreate()
    new SAFER(session).registerFunctions()
    session
  }
}
