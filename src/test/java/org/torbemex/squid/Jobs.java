package org.torbemex.squid;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts the program's mains in a child JVM from the project root, as a user does. */
class Jobs {
  /** Five lines over two days: GET, POST and CONNECT, one host twice. */
  static final String LOG =
      "1234567890.123    120 10.0.0.1 TCP_MISS/200 1500 GET http://www.example.com/index.html - DIRECT/93.184.216.34 text/html\n"
      + "1234567890.456     80 10.0.0.2 TCP_HIT/200 500 GET http://www.example.com/logo.png - NONE/- image/png\n"
      + "1234567891.001    300 10.0.0.1 TCP_MISS/200 300 POST http://api.example.org/submit - DIRECT/1.2.3.4 application/json\n"
      + "1234654290.500   1000 10.0.0.3 TCP_MISS/200 4000 CONNECT mail.example.net:443 - DIRECT/5.6.7.8 -\n"
      + "1234654291.000     50 10.0.0.2 TCP_DENIED/403 200 GET http://blocked.example.com/ - NONE/- text/html\n";
  /** One line at an already stored second, one at a new one. */
  static final String LOG2 =
      "1234567890.900     10 10.0.0.9 TCP_MISS/200 700 GET http://www.example.com/x - DIRECT/93.184.216.34 text/html\n"
      + "1234570000.000     10 10.0.0.9 TCP_MISS/200 100 GET http://new.example.com/x - DIRECT/9.9.9.9 text/html\n";

  static Process start(Path out, String main, String... args) throws IOException {
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "-Duser.timezone=UTC", "-Djava.io.tmpdir=" + out, "-cp", System.getProperty("java.class.path"),
        "org.torbemex.squid." + main));
    cmd.addAll(List.of(args));
    return new ProcessBuilder(cmd).redirectError(out.resolve("stderr.txt").toFile())
        .redirectOutput(out.resolve("stdout.txt").toFile()).start();
  }

  /** Runs SquidLog to its end and returns its exit status. */
  static int run(Path out, String... args) throws Exception {
    return end(start(out, "SquidLog", args));
  }

  static int end(Process p) throws Exception {
    if (!p.waitFor(60, TimeUnit.SECONDS)) {
      p.destroyForcibly();
      throw new AssertionError("still running after 60 s");
    }
    return p.exitValue();
  }

  /** Waits up to 10 s until the child has written text to file name. */
  static void await(Path out, String name, String text) throws Exception {
    for (int i = 0; i < 100 && !read(out, name).contains(text); i++) {
      Thread.sleep(100);
    }
    if (!read(out, name).contains(text)) {
      throw new AssertionError(name + " lacks " + text + ": " + read(out, name));
    }
  }

  static Path write(Path dir, String name, String text) throws IOException {
    Path file = dir.resolve(name);
    Files.createDirectories(file.getParent());
    return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
  }

  static String read(Path out, String name) throws IOException {
    return new String(Files.readAllBytes(out.resolve(name)), StandardCharsets.UTF_8);
  }
}
