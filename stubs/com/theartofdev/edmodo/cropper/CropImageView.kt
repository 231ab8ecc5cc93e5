// Replacement for the edmodo image cropper's CropImageView: only its option enums the app passes
// (the replacement's crop has no view to show them).
package com.theartofdev.edmodo.cropper

object CropImageView {
    enum class Guidelines { ON }
    enum class CropShape { OVAL }
}
