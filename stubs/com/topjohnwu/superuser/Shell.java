// Stand-in for the libsu root-shell library (com.topjohnwu.superuser): runs the commands for real in
// a shell process. With the system property "libsu.root" set to a folder, that folder stands for the
// device's root: its bin/ comes first on PATH, its path is in $LIBSU_ROOT, and root shells are its bin/su.
package com.topjohnwu.superuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public abstract class Shell {
  public static Job sh(String... commands) {
    return new Job(false, commands);
  }

  public static Job su(String... commands) {
    return new Job(true, commands);
  }

  public static boolean rootAccess() {
    return su("true").exec().isSuccess();
  }

  public static final class Job {
    private final boolean root;
    private final String[] commands;

    Job(boolean root, String[] commands) {
      this.root = root;
      this.commands = commands;
    }

    public Result exec() {
      String device = System.getProperty("libsu.root");
      ProcessBuilder builder =
          new ProcessBuilder(!root ? "sh" : device == null ? "su" : device + "/bin/su")
              .redirectError(ProcessBuilder.Redirect.DISCARD);
      if (device != null) {
        builder.environment().put("PATH", device + "/bin:" + System.getenv("PATH"));
        builder.environment().put("LIBSU_ROOT", device);
      }
      List<String> out = new ArrayList<>();
      try {
        Process process = builder.start();
        try (OutputStream in = process.getOutputStream()) {
          in.write((String.join("\n", commands) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        BufferedReader reader =
            new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) out.add(line);
        return new Result(process.waitFor(), out);
      } catch (IOException e) {
        return new Result(1, out);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return new Result(1, out);
      }
    }
  }

  public static final class Result {
    private final int code;
    private final List<String> out;

    Result(int code, List<String> out) {
      this.code = code;
      this.out = out;
    }

    public List<String> getOut() {
      return out;
    }

    public boolean isSuccess() {
      return code == 0;
    }
  }
}
