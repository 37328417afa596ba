/*
 * Collects media constants: integer quality codes, which ParseMediaUtils maps one-to-one onto a
 * media's five stored files, and string names for those files and for descriptive fields such as
 * type, size, width, height, title and owner.
 */
package io.jalvibex.proximity.utils.parse

class MEDIAS {

    class QUALITY {
        companion object {
            /**
             * The codes are plain distinct integers, not sizes: MINI is 4, above LARGE.
             */
            const val THUMB = 1
            const val MEDIUM = 2
            const val LARGE = 3
            const val MINI = 4
            const val ORIGINAL = 5
        }
    }

    companion object {
        const val PARSE_MEDIA_MINI: String = "mediaMini"
        const val PARSE_MEDIA_THUMB: String = "mediaThumb"
        const val PARSE_MEDIA_MEDIUM: String = "mediaMedium"
        const val PARSE_MEDIA_LARGE: String = "mediaLarge"
        const val PARSE_MEDIA_FILE: String = "mediaFile"

        const val PARSE_MEDIA_TYPE = "type"
        const val PARSE_MEDIA_LOCATION = "location"
        const val PARSE_MEDIA_SIZE = "size"
        const val PARSE_MEDIA_WIDTH = "width"
        const val PARSE_MEDIA_HEIGHT = "height"
        const val PARSE_MEDIA_EXIF = "Exif"
        const val PARSE_MEDIA_DESCRIPTION = "description"
        const val PARSE_MEDIA_TITLE = "title"
        const val PARSE_MEDIA_OWNER = "owner"
    }
}
