/*
 * Declares an exception type that carries only its message and adds no behaviour.
 */
package com.dorralin.safer.spark.exceptions

class AnalysisException(msg: String) extends Exception(msg) {}
