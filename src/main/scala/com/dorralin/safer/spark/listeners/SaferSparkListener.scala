/*
 * Logs Spark scheduler, SQL-execution and query events as one-line JSON records, each tagged with
 * an event name and a heap snapshot of the JVM running the listener. Each handler builds a map of
 * event fields and passes it to logMemUsage. logMemUsage reads heap figures from getMemUsage,
 * applies a usage threshold and merges the two maps. logEntry then serializes the result with the
 * shared Jackson mapper and writes it to log4j at INFO.
 */
package com.dorralin.safer.spark.listeners

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import org.apache.log4j.Logger
import org.apache.spark.scheduler._
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.execution.ui._
import org.apache.spark.sql.util.QueryExecutionListener

class SaferSparkListener extends SparkListener with QueryExecutionListener {

  val log: Logger = Logger.getLogger(this.getClass.getName)
  /**
   * Shared by every handler; the Scala module registered on the next line lets Jackson write Scala
   * Map values as JSON objects.
   */
  val mapper = new ObjectMapper()
  mapper.registerModule(DefaultScalaModule)

  override def onJobStart(jobStart: SparkListenerJobStart): Unit = {
    // Properties.get returns null for a key that was never set, so a missing id reaches the JSON
    // as null; projectId is written under both pid and project_id.
    val sqlExecutionId = jobStart.properties.get("spark.sql.execution.id")
    val jobGroupId = jobStart.properties.get("spark.jobGroup.id")
    val projectId = jobStart.properties.get("projectId")

    val extraFields = Map(
      "eventName" -> "onJobStart",
      "pid" -> projectId,
      "project_id" -> projectId,
      "jobGroupId" -> jobGroupId,
      "sqlExecutionId" -> sqlExecutionId,
      "jobId" -> jobStart.jobId.toString,
      "numStages" -> jobStart.stageIds.size.toString,
      "stageIds" -> jobStart.stageIds.mkString(","),
      "level" -> "INFO"
    )
    logMemUsage(extraFields)
  }

  override def onJobEnd(jobEnd: SparkListenerJobEnd): Unit = {
    logMemUsage(Map("eventName" -> "onJobEnd", "jobId" -> jobEnd.jobId))
  }

  override def onStageCompleted(stageCompleted: SparkListenerStageCompleted): Unit = {
    val extraFields = Map(
      "eventName" -> "onStageCompleted",
      "stageId" -> stageCompleted.stageInfo.stageId,
      "stageName" -> stageCompleted.stageInfo.name,
      "numTasks" -> stageCompleted.stageInfo.numTasks
    )
    logMemUsage(extraFields)
  }

  override def onStageSubmitted(stageSubmitted: SparkListenerStageSubmitted): Unit = {
    val extraFields = Map(
      "eventName" -> "onStageSubmitted",
      "stageId" -> stageSubmitted.stageInfo.stageId,
      "stageName" -> stageSubmitted.stageInfo.name,
      "numTasks" -> stageSubmitted.stageInfo.numTasks
    )
    logMemUsage(extraFields)
  }

  override def onTaskStart(taskStart: SparkListenerTaskStart): Unit = {
    val extraFields = Map(
      "eventName" -> "onTaskStart",
      "stageId" -> taskStart.stageId,
      "executorId" -> taskStart.taskInfo.executorId,
      "taskId" -> taskStart.taskInfo.taskId
    )
    logMemUsage(extraFields)
  }

  override def onTaskEnd(taskEnd: SparkListenerTaskEnd): Unit = {
    val extraFields = Map(
      "eventName" -> "onTaskEnd",
      "stageId" -> taskEnd.stageId,
      "executorId" -> taskEnd.taskInfo.executorId,
      "taskId" -> taskEnd.taskInfo.taskId
    )
    logMemUsage(extraFields)
  }

  /**
   * durationNs becomes whole milliseconds by integer division, so 2,500,000,000 ns logs as 2500
   * and anything under 1 ms logs as 0.
   */
  override def onSuccess(funcName: String, qe: QueryExecution, durationNs: Long): Unit = {
    val extraFields = Map(
      "eventName" -> "onSuccess",
      "funcName" -> funcName,
      "duration" -> durationNs / 1000000
    )
    logMemUsage(extraFields)
  }

  override def onFailure(funcName: String, qe: QueryExecution, exception: Exception): Unit = {
    val extraFields = Map(
      "eventName" -> "onFailure",
      "funcName" -> funcName
    )
    logMemUsage(extraFields)
    // The stack trace goes to standard error only; the JSON record carries just the function name.
    exception.printStackTrace()
  }

  /**
   * With the default threshold of 0, a record is written only when usage is at least 1 percent.
   * memUsage is appended last, so its keys replace any same-named keys in extraFields.
   */
  private def logMemUsage(extraFields: Map[String, Any] = Map(), minUsedPct: Int = 0) {
    val memUsage = getMemUsage
    val usedPct = memUsage("used_pct")
    if (usedPct > minUsedPct) {
      logEntry(extraFields ++ memUsage)
    }
  }

  private def logEntry(extraFields: Map[String, Any]) {
    val msgJson = mapper.writeValueAsString(extraFields)
    log.info(msgJson)
  }

  /**
   * Both figures are floored to whole megabytes before the percentage, which is also truncated:
   * 512 MB total and 128 MB free give 100*384/512 = 75.
   */
  private def getMemUsage(): Map[String, Long] = {
    val oneMb = 1024 * 1024
    val rt = Runtime.getRuntime
    val totalMem = rt.totalMemory() / oneMb
    val freeMem = rt.freeMemory() / oneMb
    val usedPct = 100 * (totalMem - freeMem) / totalMem
    Map(
      "total_mem_mb" -> totalMem,
      "free_mem_mb" -> freeMem,
      "used_pct" -> usedPct
    )
  }

  /**
   * Only SQL execution start and end events are logged, and every event, matched or not, is still
   * passed to the parent handler.
   */
  override def onOtherEvent(event: SparkListenerEvent): Unit = {
    event match {
      case e: SparkListenerSQLExecutionStart =>
        val extraFields = Map(
          "eventName" -> "SparkListenerSQLExecutionStart",
          "sqlExecutionId" -> e.executionId
        )
        logMemUsage(extraFields)
        super.onOtherEvent(event)

      case e: SparkListenerSQLExecutionEnd =>
        val extraFields = Map(
          "eventName" -> "SparkListenerSQLExecutionEnd",
          "sqlExecutionId" -> e.executionId
        )
        logMemUsage(extraFields)
        super.onOtherEvent(event)

      case _ => super.onOtherEvent(event)
    }

  }
}
