package galvinix.app

import galvinix.app.ui.BuildStamp
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * Starts the desktop program on the data folder given as the first argument (by default
 * `~/.galvinix`) and runs until stopped; the databases are closed on the way out.
 */
fun main(args: Array<String>) {
    val dataDir = File(args.firstOrNull() ?: File(System.getProperty("user.home"), ".galvinix").path).absoluteFile
    val app = Galvinix(dataDir)
    val stopped = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread {
        app.close()
        println("galvinix stopped")
        stopped.countDown()
    })
    app.start()
    println("galvinix ${BuildStamp.label(Galvinix.VERSION, app.buildStamp)} is running; its data is in $dataDir (Ctrl+C stops it)")
    stopped.await()
}
