package scala.meta.internal.process

import java.io.IOException
import java.io.InputStream

import scala.concurrent.Promise
import scala.io.Source
import scala.util.Try

import scala.meta.io.AbsolutePath

class ShellRunner {

  /**
   * Starts `args` as a process in `directory` and hands each line that it prints to
   * `processOut`, or to `processErr` for standard error unless `redirectErrorOutput`.
   *
   * @return a promise completed with the exit code once all output is read, or with 127 when the
   *   process can't be started or read, as a shell does for a missing command.
   */
  def run(
      processName: String,
      args: List[String],
      directory: AbsolutePath,
      redirectErrorOutput: Boolean,
      javaHome: Option[String],
      processOut: ProcessOutput,
      processErr: ProcessOutput,
  ): Promise[Int] = {
    val builder = new ProcessBuilder(args: _*)
      .directory(directory.toNIO.toFile)
      .redirectErrorStream(redirectErrorOutput)
    javaHome.foreach(builder.environment().put("JAVA_HOME", _))
    val exitCode = Promise[Int]()
    thread(processName) {
      exitCode.complete(Try {
        val process = builder.start()
        val err = thread(s"$processName-stderr")(readLines(process.getErrorStream, processErr))
        readLines(process.getInputStream, processOut)
        err.join()
        process.waitFor()
      }.recover { case e: IOException =>
        scribe.error(s"$processName: ${e.getMessage}")
        127
      })
    }
    exitCode
  }

  private def readLines(stream: InputStream, output: ProcessOutput): Unit =
    Source.fromInputStream(stream, "UTF-8").getLines().foreach(output(_))

  private def thread(name: String)(body: => Unit): Thread = {
    val thread = new Thread(() => body, name)
    thread.start()
    thread
  }
}
