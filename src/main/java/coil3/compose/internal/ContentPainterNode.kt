package coil3.compose.internal

import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.times
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

/**
 * Draws the painter scaled by contentScale and placed by alignment, and sizes the layout from the
 * painter's intrinsic size.
 */
internal class ContentPainterNode(
	var painter: Painter,
	var alignment: Alignment,
	var contentScale: ContentScale,
	var alpha: Float,
	var colorFilter: ColorFilter?,
) : Modifier.Node(), DrawModifierNode, LayoutModifierNode {

	/**
	 * The painter is drawn first so that any child content ends up on top of it.
	 */
	override fun ContentDrawScope.draw() {
		// Calculate how big we should draw the painter.
		val scaledSize = calculateScaledSize(size)

		// Calculate the offset to position the scaled painter based on the alignment.
		val offset = alignment.align(
			size = scaledSize.toIntSize(),
			space = size.toIntSize(),
			layoutDirection = layoutDirection,
		)

		// Draw the painter.
		translate(offset.x.toFloat(), offset.y.toFloat()) {
			with(painter) {
				draw(scaledSize, alpha, colorFilter)
			}
		}

		// Draw the content above the painter.
		drawContent()
	}

	override fun MeasureScope.measure(
		measurable: Measurable,
		constraints: Constraints,
	): MeasureResult {
		val modifiedConstraints = modifyConstraints(constraints)
		val placeable = measurable.measure(modifiedConstraints)
		return layout(placeable.width, placeable.height) {
			placeable.placeRelative(0, 0)
		}
	}

	/**
	 * Updating painter, alignment or other properties does not invalidate this node automatically,
	 * so whoever changes them must request a redraw or remeasure.
	 */
	override val shouldAutoInvalidate: Boolean
		get() = false

	/** Modifies the incoming constraints to be aware of [painter]'s intrinsic size. */
	private fun modifyConstraints(constraints: Constraints): Constraints {
		val hasFixedWidth = constraints.hasFixedWidth
		val hasFixedHeight = constraints.hasFixedHeight
		// When both axes are fixed, the intrinsic size cannot change the result.
		if (hasFixedWidth && hasFixedHeight) return constraints

		val hasBoundedWidth = constraints.hasBoundedWidth
		val hasBoundedHeight = constraints.hasBoundedHeight
		val isBounded = hasBoundedWidth && hasBoundedHeight

		// Don't constrain if we don't have an intrinsic size.
		val intrinsicSize = painter.intrinsicSize
		if (intrinsicSize == Size.Unspecified) {
			// With no intrinsic size, bounded constraints fill the maximum on both axes. Unbounded
			// constraints are passed through unchanged.
			return if (isBounded) {
				constraints.copy(
					minWidth = constraints.maxWidth,
					minHeight = constraints.maxHeight,
				)
			} else {
				constraints
			}
		}

		val width: Float
		val height: Float
		// Unbounded constraints should always fill the intrinsic size, but fixed constraints
		// should only fill the opposite axis to maintain the aspect ratio.
		if (isBounded && (hasFixedWidth || hasFixedHeight)) {
			width = constraints.maxWidth.toFloat()
			height = constraints.maxHeight.toFloat()
		} else {
			// Otherwise, try to match the intrinsic size.

			// Check if the width has an intrinsic to constrain to.
			val intrinsicWidth = intrinsicSize.width
			// An infinite or NaN intrinsic width falls back to minWidth rather than a non-finite
			// value.
			width = when {
				intrinsicWidth.isFinite() && !intrinsicWidth.isNaN() -> constraints.constrainWidth(
					intrinsicWidth,
				)

				else -> constraints.minWidth.toFloat()
			}

			// Check if the height has an intrinsic to constrain to.
			val intrinsicHeight = intrinsicSize.height
			height = when {
				intrinsicHeight.isFinite() && !intrinsicHeight.isNaN() -> constraints.constrainHeight(
					intrinsicHeight,
				)

				else -> constraints.minHeight.toFloat()
			}
		}

		// For example, a 200x100 intrinsic size within 100x100 bounds with ContentScale.Fit gives
		// 100x100, then a scale of 0.5, then 100x50.
		val scaledSize = calculateScaledSize(Size(width, height))
		// Only the minimums are raised, so the child can still grow up to the incoming maximums.
		return constraints.copy(
			minWidth = constraints.constrainWidth(scaledSize.width.roundToInt()),
			minHeight = constraints.constrainHeight(scaledSize.height.roundToInt()),
		)
	}

	/**
	 * Calculate how big the painter will be drawn for the given [dstSize] using the
	 * [contentScale].
	 */
	private fun calculateScaledSize(dstSize: Size): Size {
		// An empty destination returns zero before any scale factor is computed.
		if (dstSize.isEmpty()) return Size.Zero

		// Ensure that the intrinsic size will take up any infinite space.
		val intrinsicSize = painter.intrinsicSize
		// With no intrinsic size, the painter fills the whole destination.
		if (intrinsicSize == Size.Unspecified) return dstSize
		// Each infinite or NaN intrinsic axis is replaced by the destination's axis.
		val width = intrinsicSize.width.takeUnless { it.isInfinite() || it.isNaN() } ?: dstSize.width
		val height = intrinsicSize.height.takeUnless {
			it.isInfinite() || it.isNaN()
		} ?: dstSize.height
		val srcSize = Size(width, height)

		// Compute the contentScale's scale factor.
		val scaleFactor = contentScale.computeScaleFactor(srcSize, dstSize)
		// A non-finite factor, such as one from a zero source axis, falls back to the destination
		// size.
		if (scaleFactor.scaleX.isInfinite() || scaleFactor.scaleX.isNaN()
			|| scaleFactor.scaleY.isInfinite() || scaleFactor.scaleY.isNaN()
		) return dstSize

		// Only apply the scale if necessary.
		return srcSize * scaleFactor
	}

	// The intrinsic size has already been used to calculate the measured size, so don't adjust.
	override fun IntrinsicMeasureScope.minIntrinsicWidth(
		measurable: IntrinsicMeasurable,
		height: Int,
	): Int {
		// With no intrinsic size, the content's intrinsic values are used as they are.
		if (painter.intrinsicSize == Size.Unspecified) return measurable.minIntrinsicWidth(height)
		val minIntrinsicWidth = measurable.minIntrinsicWidth(
			modifyConstraints(
				Constraints(maxHeight = height),
			).maxHeight,
		)
		// The result is never smaller than the content's own intrinsic width.
		return maxOf(
			(calculateScaledSize(
				Size(
					minIntrinsicWidth.toFloat(), height.toFloat()
				),
			)).width.roundToInt(),
			minIntrinsicWidth,
		)
	}

	// The intrinsic size has already been used to calculate the measured size, so don't adjust.
	override fun IntrinsicMeasureScope.maxIntrinsicWidth(
		measurable: IntrinsicMeasurable,
		height: Int,
	): Int {
		if (painter.intrinsicSize == Size.Unspecified) return measurable.maxIntrinsicWidth(height)
		val maxIntrinsicWidth = measurable.maxIntrinsicWidth(modifyConstraints(Constraints(maxHeight = height)).maxHeight)
		return maxOf(
			(calculateScaledSize(
				Size(
					maxIntrinsicWidth.toFloat(), height.toFloat()
				),
			)).width.roundToInt(),
			maxIntrinsicWidth,
		)
	}

	// The intrinsic size has already been used to calculate the measured size, so don't adjust.
	override fun IntrinsicMeasureScope.minIntrinsicHeight(
		measurable: IntrinsicMeasurable,
		width: Int,
	): Int {
		if (painter.intrinsicSize == Size.Unspecified) return measurable.minIntrinsicHeight(width)
		val minIntrinsicHeight = measurable.minIntrinsicHeight(modifyConstraints(Constraints(maxWidth = width)).maxWidth)
		return maxOf(
			(calculateScaledSize(
				Size(
					width.toFloat(), minIntrinsicHeight.toFloat()
				),
			)).height.roundToInt(),
			minIntrinsicHeight,
		)
	}

	// The intrinsic size has already been used to calculate the measured size, so don't adjust.
	override fun IntrinsicMeasureScope.maxIntrinsicHeight(
		measurable: IntrinsicMeasurable,
		width: Int,
	): Int {
		if (painter.intrinsicSize == Size.Unspecified) return measurable.maxIntrinsicHeight(width)
		val maxIntrinsicHeight = measurable.maxIntrinsicHeight(modifyConstraints(Constraints(maxWidth = width)).maxWidth)
		return maxOf(
			(calculateScaledSize(
				Size(
					width.toFloat(), maxIntrinsicHeight.toFloat()
				),
			)).height.roundToInt(),
			maxIntrinsicHeight,
		)
	}
}

private fun Size.toIntSize() = IntSize(width.roundToInt(), height.roundToInt())

private fun Constraints.constrainWidth(width: Float) =
	width.coerceIn(minWidth.toFloat(), maxWidth.toFloat())

private fun Constraints.constrainHeight(height: Float) =
	height.coerceIn(minHeight.toFloat(), maxHeight.toFloat())
