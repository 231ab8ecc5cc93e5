package co.belvazo.outoftune.util

import com.squareup.picasso.Transformation
import jp.wasabeef.picasso.transformations.CropCircleTransformation

/**
 * Crops the picture to the largest circle centred in it; served by picasso-transformations.
 */
class CircleTransform : Transformation by CropCircleTransformation()
