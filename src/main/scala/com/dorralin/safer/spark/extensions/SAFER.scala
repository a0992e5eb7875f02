/*
 * Registers custom SQL functions on one SparkSession in three ways: Catalyst expression classes go
 * into the session's FunctionRegistry through builders made by reflection, Aggregator-style
 * classes are wrapped with functions.udaf, and Java UDF0 to UDF3 objects are registered with a
 * declared return type. Every name gets the "dr_" prefix except transform_values. Registration is
 * explicit: nothing is available in SQL until registerFunctions is called. listCustomFunctionInfos
 * reads the same three maps back as ExpressionInfo for documentation, and add_row_index is a
 * separate helper that rewrites a table's view.
 */
package com.dorralin.safer.spark.extensions

import java.lang.reflect.Constructor

import org.apache.spark.sql.catalyst.FunctionIdentifier
import org.apache.spark.sql.catalyst.analysis.FunctionRegistry
import org.apache.spark.sql.catalyst.expressions.{Expression, ExpressionDescription, ExpressionInfo, RuntimeReplaceable}
import org.apache.spark.sql.{Encoders, Row, SparkSession}
import org.apache.spark.sql.types._
import com.dorralin.safer.spark.exceptions.AnalysisException
import com.dorralin.safer.spark.expressions.{NumericRounding, RegExpExtractArray, SequenceToNgramMap, TransformValues}
import com.dorralin.safer.spark.udf.{AddValToKeyAndMapWithOneUDF, AggEntropyUDF, AggMergeMapAndSumValuesUDF, AggToOccurrMapHashedUDF, AggToOccurrMapUDF, ColToMapWithDoubleUDF, ColToMapWithStrUDF, EntropyFromMapUDF, GetMaxValueKeyUDF, JoinFirstValsUDF, ListToMapCntUDF, MapArrayWithLongUDF, MapToJsonUDF, MecabTokenizerUDF, SequenceConcat, SequenceUDF}
import org.apache.spark.sql.api.java._
import org.apache.spark.{AggMergeCategoricalStatsMapUDF, CategoricalStatisticAggregateUDF}

import scala.util.{Failure, Success, Try}
import scala.reflect.{ClassTag, classTag}
import org.apache.spark.sql.functions

class SAFER(sparkSession: SparkSession) {

  /**
   * A builder receives the argument expressions of one SQL call and returns the expression
   * instance that evaluates it.
   */
  type FunctionBuilder = Seq[Expression] => Expression

  /**
   * Numbers rows with RDD zipWithIndex, which is 0-based and follows partition order, so rows a,
   * b, c in one partition get 0, 1, 2. The index is appended as a non-nullable Long column named
   * indexName.
   */
  def add_row_index(tableName: String, indexName: String): Unit = {
    val df = sparkSession.sqlContext.table(tableName)
    val dfWithIndex = df.sqlContext.createDataFrame(
      df.rdd.zipWithIndex.map { case (row, index) => Row.fromSeq(row.toSeq :+ index) },
      StructType(df.schema.fields :+ StructField(indexName, LongType, false))
    )
    // Reuses the same view name, so later SQL on tableName in this session reads the indexed rows.
    dfWithIndex.createOrReplaceTempView(tableName)
  }

  /**
   * Return type of dr_map_array_with_long: an array of structs, each with a string value and a
   * long index.
   */
  private lazy val valueIndexArray = ArrayType(
    StructType(
      List(
        StructField("value", StringType, true),
        StructField("index", LongType, true)
      )
    )
  )

  val DR_PREFIX = "dr_"

  /**
   * The Java UDF interfaces carry no Spark type, so each instance is paired with the DataType
   * passed to register. The map is lazy, so no instance is built until it is first accessed.
   */
  private lazy val udfs = collection.mutable.Map[String, (AnyRef, DataType)](
    "map_array_with_long" -> (new MapArrayWithLongUDF, valueIndexArray),
    "col_to_map_with_double" -> (new ColToMapWithDoubleUDF, MapType(StringType, DoubleType)),
    "col_to_map_with_str" -> (new ColToMapWithStrUDF, MapType(StringType, StringType)),
    "entropy_from_map" -> (new EntropyFromMapUDF, DoubleType),
    "get_max_value_key" -> (new GetMaxValueKeyUDF, StringType),
    "join_first_vals" -> (new JoinFirstValsUDF, StringType),
    "add_val_to_key_and_map_with_1" -> (new AddValToKeyAndMapWithOneUDF, MapType(StringType, DoubleType)),
    "list_to_map_cnt" -> (new ListToMapCntUDF, MapType(StringType, DoubleType)),
    "map_to_json" -> (new MapToJsonUDF, StringType),
    "mecab_tokenizer" -> (new MecabTokenizerUDF, ArrayType(StringType)),
  ).map { case (name, udf) => DR_PREFIX + name -> udf }

  /**
   * Aggregators keyed by prefixed SQL name, wrapped with functions.udaf at registration.
   */
  private lazy val udafs = collection.mutable.Map(
    "agg_to_occurr_map_hashed" -> new AggToOccurrMapHashedUDF,
    "agg_to_occurr_map" -> new AggToOccurrMapUDF,
    "agg_entropy" -> new AggEntropyUDF
  ).map { case (name, udaf) => DR_PREFIX + name -> udaf }

  /**
   * Each entry is (name, (ExpressionInfo, builder)) produced by expression[T].
   */
  private lazy val expressions = collection.mutable.Map(
    expression[SequenceUDF](DR_PREFIX + "agg_seq"),
    expression[SequenceConcat](DR_PREFIX + "agg_seq_concat"),
    expression[RegExpExtractArray](DR_PREFIX + "regexp_match_all"),
    expression[CategoricalStatisticAggregateUDF](DR_PREFIX + "categorical_stats"),
    expression[AggMergeCategoricalStatsMapUDF](DR_PREFIX + "agg_merge_categorical_stats_map"),
    expression[TransformValues]("transform_values"),
    expression[SequenceToNgramMap](DR_PREFIX + "seq_to_ngram_map"),
    expression[NumericRounding](DR_PREFIX + "numeric_rounding"),
  )

  /**
   * Expressions go into the FunctionRegistry; aggregators and UDFs go through sparkSession.udf.
   */
  def registerFunctions(): Unit = {
    val fr: FunctionRegistry = sparkSession.sessionState.functionRegistry
    val udfReg = sparkSession.udf

    // expressions
    expressions.foreach { case (name, (info, builder)) =>
      fr.registerFunction(FunctionIdentifier(name), info, builder)
    }

    // aggregators
    implicit val MapEncoder = Encoders.kryo[collection.mutable.Map[Double, Double]]
    udafs.foreach {case (name, udaf) => udfReg.register(name, functions.udaf(udaf))}
    // Registered directly and held in no map, so listCustomFunctionInfos does not report it.
    udfReg.register("dr_agg_merge_map_and_sum_values", new AggMergeMapAndSumValuesUDF())

    // udf
    udfs.foreach {case (name, (udf, returnType)) =>
      // Dispatch is on the Java interface the object implements; only arities 0 to 3 are accepted,
      // and anything else aborts with AnalysisException.
      udf match {
        case udf0: UDF0[_] => udfReg.register(name, udf0, returnType)
        case udf1: UDF1[_,_] => udfReg.register(name, udf1, returnType)
        case udf2: UDF2[_,_,_] => udfReg.register(name, udf2, returnType)
        case udf3: UDF3[_,_,_,_] => udfReg.register(name, udf3, returnType)
        case _ => throw new AnalysisException("Unsupported UDF type")
      }
    }

  }

  /**
   * For RuntimeReplaceable classes, every constructor with the highest parameter count is dropped
   * before matching. The builder then prefers a constructor taking a single Seq, which receives
   * all arguments; otherwise it needs one taking exactly args.size Expression parameters.
   */
  private def expression[T <: Expression](name: String)
    (implicit tag: ClassTag[T]): (String, (ExpressionInfo, FunctionBuilder)) = {

    // For `RuntimeReplaceable`, skip the constructors with the most arguments.
    val constructors: Array[Constructor[_]] = if (classOf[RuntimeReplaceable].isAssignableFrom(tag.runtimeClass)) {
      val all = tag.runtimeClass.getConstructors
      val maxNumArgs = all.map(_.getParameterCount).max
      all.filterNot(_.getParameterCount == maxNumArgs)
    } else {
      tag.runtimeClass.getConstructors
    }
    // See if we can find a constructor that accepts Seq[Expression]
    val varargCtor = constructors.find(_.getParameterTypes.toSeq == Seq(classOf[Seq[_]]))
    val builder = (args: Seq[Expression]) => {
      val t: Try[Expression] = if (varargCtor.isDefined) {
        // If there is a constructor that accepts Seq[Expression], use that one.
        Try(varargCtor.get.newInstance(args).asInstanceOf[Expression])
      } else {
        // Otherwise, find a constructor method that matches the number of arguments, and use that.
        val params = Seq.fill(args.size)(classOf[Expression])
        // No constructor matches the argument count. The message lists the valid counts among
        // all-Expression constructors: counts 1, 2 and 3 give "one of 1, 2 and 3", a single count
        // 2 gives "2". The throw happens outside Try, so it is not rewrapped.
        val f = constructors.find(_.getParameterTypes.toSeq == params).getOrElse {
          val validParametersCount = constructors
            .filter(_.getParameterTypes.forall(_ == classOf[Expression]))
            .map(_.getParameterCount).distinct.sorted
          val expectedNumberOfParameters = if (validParametersCount.length == 1) {
            validParametersCount.head.toString
          } else {
            validParametersCount.init.mkString("one of ", ", ", " and ") +
              validParametersCount.last
          }
          throw new Exception(s"Invalid number of arguments for function $name. " +
            s"Expected: $expectedNumberOfParameters; Found: ${params.length}")
        }
        Try(f.newInstance(args: _*).asInstanceOf[Expression])
      }

      t match {
        case Success(e) => e
        // Reflection wraps a constructor failure in an InvocationTargetException, so getCause
        // carries the expression's own message, such as a type check error.
        case Failure(e) => throw new Exception(e.getCause.getMessage) // 使用新Exception去掉冗余的堆栈信息
      }
    }
    (name, (expressionInfo[T](name), builder))
  }

  /**
   * Documentation comes from the class's ExpressionDescription annotation, if present.
   */
  private def expressionInfo[T : ClassTag](name: String): ExpressionInfo = {
    val clazz = classTag[T].runtimeClass
    val df = clazz.getAnnotation(classOf[ExpressionDescription])
    annotationToExpressionInfo(df, clazz.getCanonicalName, name)
  }

  def annotationToExpressionInfo(df: ExpressionDescription, canonicalName: String, name: String): ExpressionInfo = {
    // With the annotation, all its fields are copied and the database is null; without it, the
    // info holds only the class name and the SQL name.
    if (df != null) {
      new ExpressionInfo(
      canonicalName,
      null,
      name,
      df.usage(),
      df.arguments(),
      df.examples(),
      df.note(),
      df.group(),
      df.since(),
      df.deprecated(),
      df.source())
    } else {
      new ExpressionInfo(canonicalName, name)
    }
  }

  /**
   * Expression infos are taken as built; UDF and UDAF infos are rebuilt from each instance's class
   * annotation, falling back to name only.
   */
  def listCustomFunctionInfos(): Array[ExpressionInfo] = {
    val expressionsInfoList: Array[ExpressionInfo] = expressions.map(e => e._2._1).toArray
    val udfsClassList = udfs.map(udf => (udf._2._1.getClass, udf._1))
    val udafsClassList = udafs.map(udaf => (udaf._2.getClass, udaf._1))
    val udfsExpressionInfo: Seq[ExpressionInfo] = Seq(udfsClassList, udafsClassList).flatMap(m => m.map {
      case (className, expName) => getExpressionInfoForUdf(className.asInstanceOf[Class[Any]], expName)
    })
    val customFunctionInfos: Array[ExpressionInfo] = expressionsInfoList ++ udfsExpressionInfo
    customFunctionInfos
  }

  /**
   * The Class[Any] cast only lets instances of differing types share this signature.
   */
  def getExpressionInfoForUdf(className: Class[Any], udfName: String): ExpressionInfo = {
     val annotation: ExpressionDescription = className.getAnnotation(classOf[ExpressionDescription])
     val canonicalName: String = className.getCanonicalName
     annotationToExpressionInfo(annotation, canonicalName, udfName)
  }


}
