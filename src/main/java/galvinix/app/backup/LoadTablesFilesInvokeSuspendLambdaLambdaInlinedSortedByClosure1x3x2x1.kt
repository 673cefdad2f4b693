package galvinix.app.backup

import galvinix.app.data.AudioFileEntity

class LoadTablesFilesInvokeSuspendLambdaLambdaInlinedSortedByClosure1x3x2x1<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int =
        compareValues((first as AudioFileEntity).relPath, (second as AudioFileEntity).relPath)
}
