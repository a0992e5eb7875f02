/*
 * Runs jobs on the shared session and reads back the JSON lines that logging writes for the
 * listener to a file under target. It polls until every expected event name shows up, covering a
 * failing query so the failure callback is logged too. Each line must carry the three memory
 * fields.
 */
package com.dorralin.safer.spark

import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.nio.file.{Files, Paths}
import scala.collection.JavaConverters._

class SaferSparkListenerTest {
  private val spark = TestSpark.spark

  /** The eventName of each JSON line that log4j2.properties sends to the listener's file. */
  private def loggedEvents(): Seq[String] = {
    val mapper = new ObjectMapper()
    // The path is relative to the working directory, and each line must be a whole JSON object.
    Files.readAllLines(Paths.get("target/safer-listener.log")).asScala.map { line =>
      val json = mapper.readTree(line)
      Seq("total_mem_mb", "free_mem_mb", "used_pct").foreach(k => assertTrue(json.has(k), line))
      json.get("eventName").asText()
    }
  }

  @Test def sparkCreatesTheListenerThatLogsOneJsonLinePerEvent(): Unit = {
    spark.range(10).repartition(2).collect()
    // raise_error makes the query fail, which is what produces the onFailure event.
    assertThrows(classOf[Exception], () => spark.range(1).selectExpr("raise_error('boom')").collect())
    val expected = Set("onJobStart", "onJobEnd", "onStageSubmitted", "onStageCompleted", "onTaskStart", "onTaskEnd",
      "SparkListenerSQLExecutionStart", "SparkListenerSQLExecutionEnd", "onSuccess", "onFailure")
    // Events reach the file asynchronously, so the check polls every 200 ms for up to 30 seconds.
    val deadline = System.currentTimeMillis() + 30000
    while (!expected.subsetOf(loggedEvents().toSet) && System.currentTimeMillis() < deadline) Thread.sleep(200)
    // Intersecting ignores any other event names in the file, while still naming the missing ones
    // on failure.
    assertEquals(expected, loggedEvents().toSet.intersect(expected))
  }
}
