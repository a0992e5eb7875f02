/*
 * Provides a Spark SQL expression that rounds a double to eight significant digits using half-up
 * rounding. It has only an interpreted evaluation path, because code generation falls back to it.
 * NaN and infinities pass through unchanged, and null input yields null.
 */
package com.dorralin.safer.spark.expressions

import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.catalyst.expressions.{
  Expression,
  ExpressionDescription,
  ImplicitCastInputTypes,
  UnaryExpression
}
import org.apache.spark.sql.types.{DataType, DoubleType}

import java.math.{MathContext, RoundingMode}

@ExpressionDescription(
  usage = """_FUNC_(double]) - Returns Round off value to eight significant digits.""",
  examples =
    """
    Examples:
      >  SELECT _FUNC_(3.3333333334);
         3.3333333
      >  SELECT _FUNC_(12);
         12.0
      >  SELECT _FUNC_(0.372677696);
         0.37267770
    """)
case class NumericRounding(child: Expression)
    extends UnaryExpression with CodegenFallback with ImplicitCastInputTypes {

  override protected def withNewChildInternal(newChild: Expression): Expression =
    copy(newChild)

  /**
   * The precision counts significant digits, not decimal places, so 0.372677696 becomes 0.37267770
   * and 12345.678912 becomes 12345.679.
   */
  private val math_context = new MathContext(8, RoundingMode.HALF_UP)

  /**
   * Declaring double as the input type lets Spark cast integer arguments, so 12 arrives as 12.0.
   */
  override def inputTypes: Seq[DataType] = Seq(DoubleType)

  override def dataType: DataType = DoubleType

  override protected def nullSafeEval(input: Any): Any = {
    val value = input.asInstanceOf[Double]
    // BigDecimal cannot represent NaN or infinity, so they are passed through rather than converted.
    if (value.isNaN || value.isInfinite)
      value
    else {
      // Rounding happens on the decimal form, and the result converts back to the nearest double,
      // so 3.3333333334 gives 3.3333333.
      BigDecimal(value, math_context).toDouble
    }
  }

}
