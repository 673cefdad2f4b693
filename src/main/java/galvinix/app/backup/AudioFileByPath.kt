/*
 * Orders audio files by relPath in plain string order, e.g. "a/02.mp3" before "b/01.mp3".
 */
package galvinix.app.backup

import galvinix.app.data.AudioFileEntity

class AudioFileByPath : Comparator<AudioFileEntity> {
    override fun compare(first: AudioFileEntity, second: AudioFileEntity): Int =
        compareValues(first.relPath, second.relPath)
}
