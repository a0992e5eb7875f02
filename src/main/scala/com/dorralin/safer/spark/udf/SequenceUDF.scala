/*
 * Two Spark SQL aggregates collect (value, index) items per group. Each keeps at most queue_size
 * items, those with the highest indices, and returns them as an array of structs sorted ascending
 * by index. SequenceUDF builds each item from a value column turned into a string and a long index
 * column. SequenceConcat pools the elements of input arrays that already have that struct type.
 * Both buffer items in a Scala PriorityQueue ordered by negated index, so update and merge evict
 * the lowest index whenever the queue grows past the limit; partial buffers travel between stages
 * through Java serialization, and eval drains a clone.
 */
package com.dorralin.safer.spark.udf

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, ObjectInputStream, ObjectOutputStream}

import com.dorralin.safer.spark.exceptions.AnalysisException
import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.{CatalystTypeConverters, InternalRow}
import org.apache.spark.sql.catalyst.InternalRow.copyValue
import org.apache.spark.sql.catalyst.expressions.aggregate.{ImperativeAggregate, TypedImperativeAggregate}
import org.apache.spark.sql.catalyst.expressions.{Expression, ExpressionDescription, Literal}
import org.apache.spark.sql.types._

import scala.collection.mutable

/**
 * queue_size is a plain field, not a child expression, so the copies made for new children or new
 * buffer offsets carry it over unchanged.
 */
@ExpressionDescription(
  usage = "_FUNC_(expr, expr[, queue_size]) - Collects and returns a list of elements.")
case class SequenceUDF(
                        values: Expression,
                        indices: Expression,
                        queue_size: Int,
                        mutableAggBufferOffset: Int = 0,
                        inputAggBufferOffset: Int = 0)
  extends TypedImperativeAggregate[mutable.PriorityQueue[Row]] {

  /**
   * Three-argument form for SQL calls: the size arrives as an expression and is accepted only as
   * an Int or Long literal.
   */
  def this(values: Expression, indices: Expression, queue_size: Expression) = {
    this(values, indices, SequenceUDF.validateIntLiteral(queue_size), 0, 0)
  }

  override def withNewMutableAggBufferOffset(newMutableAggBufferOffset: Int)
  : ImperativeAggregate =
    copy(mutableAggBufferOffset = newMutableAggBufferOffset)

  override def withNewInputAggBufferOffset(newInputAggBufferOffset: Int)
  : ImperativeAggregate =
    copy(inputAggBufferOffset = newInputAggBufferOffset)

  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = {
    assert(newChildren.size == 2, "Incorrect number of children")
    copy(values = newChildren(0), indices = newChildren(1))
  }

  /**
   * Ordering by itemOrder makes dequeue return the smallest index, which is the item update and
   * merge evict.
   */
  override def createAggregationBuffer(): mutable.PriorityQueue[Row] = {
    mutable.PriorityQueue[Row]()(Ordering.by(SequenceUDF.itemOrder))
  }

  override def prettyName: String = "dr_agg_seq"

  override def children: Seq[Expression] = values :: indices :: Nil

  override def nullable: Boolean = true

  override def dataType: DataType = SequenceUDF.SequenceType

  override lazy val deterministic: Boolean = true

  override def update(buffer: mutable.PriorityQueue[Row], input: InternalRow): mutable.PriorityQueue[Row] = {
    val value = copyValue(values.eval(input))
    // A null index unboxes to 0 here.
    val index = indices.eval(input).asInstanceOf[Long]
    // Null values are skipped, so they neither take a slot nor evict anything.
    if (value != null) {
      val item = Row(value.toString, index)
      buffer += item
      // Only one item was just added, so a single dequeue restores the limit. For example, with
      // queue_size 2 and indices 5, 3, 7, the 7 raises the size to 3, index 3 is dropped, and 5
      // and 7 remain.
      if (buffer.size > queue_size) {
        buffer.dequeue()
      }
    }
    buffer
  }

  override def merge(buffer: mutable.PriorityQueue[Row],
                     other: mutable.PriorityQueue[Row]): mutable.PriorityQueue[Row] = {
    // Two partial buffers together can hold up to twice the limit, so a loop trims them rather
    // than a single dequeue, again dropping the lowest indices first.
    buffer ++= other
    while (buffer.size > queue_size) {
      buffer.dequeue()
    }
    buffer
  }

  override def eval(buffer: mutable.PriorityQueue[Row]): Any = {
    // dequeueAll empties a copy of the queue lowest index first, so the array is ascending by index
    // and a window can go on updating the buffer. An empty buffer yields an empty array, not null.
    CatalystTypeConverters.convertToCatalyst(buffer.clone().dequeueAll)
  }

  /**
   * The whole queue, rows included, is written with Java serialization so a partial buffer can be
   * shuffled; deserialize reads it back with a cast.
   */
  override def serialize(obj: mutable.PriorityQueue[Row]): Array[Byte] = {
    val stream = new ByteArrayOutputStream()
    val oos = new ObjectOutputStream(stream)
    oos.writeObject(obj)
    oos.close()
    stream.toByteArray
  }

  override def deserialize(bytes: Array[Byte]): mutable.PriorityQueue[Row] = {
    val ois = new ObjectInputStream(new ByteArrayInputStream(bytes))
    val value = ois.readObject()
    ois.close()
    value.asInstanceOf[mutable.PriorityQueue[Row]]
  }

}

object SequenceUDF extends Serializable {
  /**
   * value holds the stringified input and index is the ordering key; both fields are nullable in
   * the schema.
   */
  val ItemType = StructType(List(
    StructField("value", StringType, true),
    StructField("index", LongType, true)
  ))

  val SequenceType = ArrayType(ItemType)

  // Negated index, so the queue hands out the lowest index first
  def itemOrder(i: Row): Long = -i.getLong(1)

  /**
   * A Long literal is narrowed with toInt, which keeps its low 32 bits; any other expression,
   * including a non-literal, fails analysis.
   */
  def validateIntLiteral(exp: Expression): Int = exp match {
    case Literal(i: Int, IntegerType) => i
    case Literal(l: Long, LongType) => l.toInt
    case _ => throw new AnalysisException("The third argument should be a int literal.")
  }

}

/**
 * Concatenates arrays whose elements have the SequenceType struct, keeping the queue_size items
 * with the highest indices across all input rows.
 */
@ExpressionDescription(
  usage = "_FUNC_(expr, [, queue_size]) - Collects list of lists and returns a list of elements.",
  arguments =
    """
    Arguments:
      * expr
      * queue_size""",
  examples =
    """
    Example:
        Input
      +----+-------------+
      |user|value        |
      +----+-------------+
      |   1|    [A, B, C]|
      |   2|    [B]      |
      |   1|    [D, E]   |
      +----+-------------+
      Output
      +----+-------------------------+
      |user|value_sequence_agg(value)|
      +----+-------------------------+
      |   1|          [A,B,C,D,E]    |
      |   2|          [B]            |
      +----+-------------------------+
    """)
case class SequenceConcat(
                       values: Expression,
                       queue_size: Int,
                       mutableAggBufferOffset: Int = 0,
                       inputAggBufferOffset: Int = 0)
  extends TypedImperativeAggregate[mutable.PriorityQueue[Row]] {

  def this(values: Expression, queue_size: Expression) = {
    this(values, SequenceUDF.validateIntLiteral(queue_size), 0, 0)
  }

  override def withNewMutableAggBufferOffset(newMutableAggBufferOffset: Int)
  : ImperativeAggregate =
    copy(mutableAggBufferOffset = newMutableAggBufferOffset)

  override def withNewInputAggBufferOffset(newInputAggBufferOffset: Int)
  : ImperativeAggregate =
    copy(inputAggBufferOffset = newInputAggBufferOffset)

  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression = {
    assert(newChildren.size == 1, "Incorrect number of children")
    copy(values = newChildren(0))
  }

  override def createAggregationBuffer(): mutable.PriorityQueue[Row] = {
    mutable.PriorityQueue[Row]()(Ordering.by(SequenceUDF.itemOrder))
  }

  override def prettyName: String = "dr_agg_seq_concat"

  override def children: Seq[Expression] = values :: Nil

  override def nullable: Boolean = true

  override def dataType: DataType = SequenceUDF.SequenceType

  override lazy val deterministic: Boolean = true

  override def update(buffer: mutable.PriorityQueue[Row], input: InternalRow): mutable.PriorityQueue[Row] = {
    val value = copyValue(values.eval(input))
    if (value != null) {
      // The Catalyst array is converted into Scala Rows of the shared struct type, so its items
      // compare under the buffer's ordering.
      val items = CatalystTypeConverters.convertToScala(value, SequenceUDF.SequenceType).asInstanceOf[mutable.WrappedArray[Row]]
      buffer ++= items
      // A whole array is added at once, so trimming loops. For example, with queue_size 3 and
      // arrays [(A,1),(B,2)] then [(C,3),(D,4)], the size reaches 4, index 1 is dropped, and B, C,
      // D remain.
      while (buffer.size > queue_size) {
        buffer.dequeue()
      }
    }
    buffer
  }

  override def merge(buffer: mutable.PriorityQueue[Row],
                     other: mutable.PriorityQueue[Row]): mutable.PriorityQueue[Row] = {
    // Same trimming as in update, applied to the union of two partial buffers.
    buffer ++= other
    while (buffer.size > queue_size) {
      buffer.dequeue()
    }
    buffer
  }

  override def eval(buffer: mutable.PriorityQueue[Row]): Any = {
    // As in dr_agg_seq, a clone is drained, so the result is ascending by index and the buffer
    // stays intact.
    CatalystTypeConverters.convertToCatalyst(buffer.clone().dequeueAll)
  }

  override def serialize(obj: mutable.PriorityQueue[Row]): Array[Byte] = {
    val stream = new ByteArrayOutputStream()
    val oos = new ObjectOutputStream(stream)
    oos.writeObject(obj)
    oos.close()
    stream.toByteArray
  }

  /**
   * Inverse of serialize; the cast expects bytes written by serialize.
   */
  override def deserialize(bytes: Array[Byte]): mutable.PriorityQueue[Row] = {
    val ois = new ObjectInputStream(new ByteArrayInputStream(bytes))
    val value = ois.readObject()
    ois.close()
    value.asInstanceOf[mutable.PriorityQueue[Row]]
  }
}
