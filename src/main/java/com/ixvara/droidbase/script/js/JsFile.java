/*
 * Lets a script read and write one text file as UTF-8, with every read or write first checking
 * permission through the checker that the script's top-level scope provides. Whole-file reads open
 * and close the file on their own, while readLine and write keep a reader and a writer open
 * between calls. close releases both and resets them, so the next readLine starts again at the
 * first line and the next write truncates the file again.
 */
package com.ixvara.droidbase.script.js;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

/**
 * Script-visible text file (UTF-8). Reading needs the file read permission of the running script,
 * writing the file write permission. The first write replaces the file's content, later writes
 * append until close.
 */
public class JsFile extends ScriptableObject {
    /**
     * Built from the name as given, so a relative name depends on the process's working directory.
     */
    private File file;
    private BufferedReader reader;
    private Writer writer;

    @SuppressWarnings("unused")
    public JsFile() {
    }

    public JsFile(String name) {
        this.file = new File(name);
    }

    @Override
    public String getClassName() {
        return "JsFile";
    }

    @JSFunction
    public Boolean exists() {
        checkRead();
        return file.exists();
    }

    @JSFunction
    public String readAll() {
        checkRead();
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw Context.throwAsScriptRuntimeEx(e);
        }
    }

    @JSFunction
    public ScriptableList readLines() {
        checkRead();
        try {
            // Copied into a List<Object> because ScriptableList takes that type; the scope comes
            // from this object.
            List<Object> lines = new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
            return new ScriptableList(this, lines);
        } catch (IOException e) {
            throw Context.throwAsScriptRuntimeEx(e);
        }
    }

    /**
     * The next line, or null at the end of the file.
     */
    @JSFunction
    public String readLine() {
        checkRead();
        try {
            // Opened lazily on the first call and reused, so each call continues where the last
            // one stopped.
            if (reader == null) {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            }
            return reader.readLine();
        } catch (IOException e) {
            throw Context.throwAsScriptRuntimeEx(e);
        }
    }

    @JSFunction
    public void write(String text) {
        checkWrite();
        try {
            // The first write after construction or close opens the file without append, replacing
            // its content.
            if (writer == null) {
                writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
            }
            writer.write(text);
            // Flushed each time, so the text reaches the file even if the script never calls
            // close.
            writer.flush();
        } catch (IOException e) {
            throw Context.throwAsScriptRuntimeEx(e);
        }
    }

    @JSFunction
    public void writeLine(String text) {
        // Uses the platform separator, so files written on different systems end their lines
        // differently.
        write(text + System.lineSeparator());
    }

    @JSFunction
    public void close() {
        try {
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
            throw Context.throwAsScriptRuntimeEx(e);
        } finally {
            // Reset even when closing fails, so a later call opens a fresh stream instead of using
            // a closed one.
            reader = null;
            writer = null;
        }
    }

    private IJsPermissionsChecker getPermissionsChecker() {
        Scriptable top = ScriptableObject.getTopLevelScope(this);
        // Null when the top scope does not implement the getter interface, which both checks treat
        // as refused.
        return top instanceof IJsPermissionsCheckerGetter ? ((IJsPermissionsCheckerGetter) top).getPermissionsChecker() : null;
    }

    /**
     * Refused unless the script's top-level scope grants reading this file.
     */
    private void checkRead() {
        IJsPermissionsChecker checker = getPermissionsChecker();
        if (checker == null || !checker.canRead(file)) {
            throw ScriptRuntime.constructError("PermissionError", "Can't read file " + file.getPath());
        }
    }

    /**
     * Refused unless the script's top-level scope grants writing this file.
     */
    private void checkWrite() {
        IJsPermissionsChecker checker = getPermissionsChecker();
        if (checker == null || !checker.canWrite(file)) {
            throw ScriptRuntime.constructError("PermissionError", "Can't write file " + file.getPath());
        }
    }
}
