/*
 * Stand-in for the STAF daemon (STAF is a host program that no registry serves). See README,
 * "Stand-ins". It answers, on this machine, the VAR, SEM, PROCESS, FS, ZIP, QUEUE, HANDLE, TRUST,
 * MISC and SHUTDOWN requests that CIS sends through STAFHandle. Every machine name means this
 * machine. Start it with: java -cp 'lib/*' com.ibm.staf.STAFProc [port]
 */
package com.ibm.staf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class STAFProc {

    private static final Pattern VAR_REQUEST = Pattern.compile(
            "\\s*(GET|SET|DELETE)\\s+(SYSTEM|SHARED)\\s+VAR\\s+(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Set<String> PROCESS_KEYWORDS = keywords(
            "START SHELL COMMAND PARMS WORKDIR VAR ENV WORKLOAD TITLE WAIT ASYNC STDOUT STDERR STOP ALL CONFIRM USING");

    private static final Set<String> FS_KEYWORDS = keywords("COPY FILE DIRECTORY TOFILE TODIRECTORY TOMACHINE RECURSE"
            + " KEEPEMPTYDIRECTORIES NAME EXT TEXTEXT FORMAT GET ENTRY TYPE SIZE DELETE CONFIRM CREATE FULLPATH LIST"
            + " LONG DETAILS SORTBYSIZE");

    private static final Set<String> ZIP_KEYWORDS = keywords("ADD UNZIP ZIPFILE DIRECTORY TODIRECTORY RECURSE RELATIVETO REPLACE");

    private final Map<String, String> systemVars = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    private final Map<String, String> sharedVars = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    private final Set<String> postedEvents = new HashSet<String>();

    private final Map<String, List<Process>> workloads = new HashMap<String, List<Process>>();

    private final Map<String, String> handleNames = new LinkedHashMap<String, String>();

    private final Map<String, List<String>> queues = new HashMap<String, List<String>>();

    private final int port;

    private int nextHandle = 1;

    public STAFProc(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        new STAFProc(args.length > 0 ? Integer.parseInt(args[0]) : STAFHandle.getPort()).serve();
    }

    /**
     * Answers requests until SHUTDOWN; each connection carries one request.
     */
    public void serve() throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("STAF stand-in listening on port " + port);
        while (true) {
            final Socket socket = server.accept();
            new Thread() {
                public void run() {
                    answer(socket);
                }
            }.start();
        }
    }

    private void answer(Socket socket) {
        try {
            String[] request = (String[]) new ObjectInputStream(socket.getInputStream()).readObject();
            STAFResult result;
            try {
                result = execute(request[1].trim().toUpperCase(), request[2].trim());
            } catch (Exception e) {
                result = new STAFResult(STAFResult.InvalidRequestString, e.toString(), null);
            }
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(new Object[] {result.rc, result.result, result.resultObj});
            out.flush();
            socket.close();
            if ("SHUTDOWN".equals(request[1].trim().toUpperCase())) {
                System.exit(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    STAFResult execute(String service, String request) throws Exception {
        String[] words = request.split("\\s+");
        String first = words[0].toUpperCase();
        if (service.equals("VAR")) {
            return var(request, words);
        } else if (service.equals("SEM")) {
            // Any action other than POST and DELETE waits, with no time limit, until the event is
            // posted; STAF's SEM service also has RESET and a WAIT timeout, which this stub does
            // not honour.
            return sem(first, request.substring(request.toUpperCase().indexOf("EVENT") + 5).trim());
        } else if (service.equals("PROCESS")) {
            return process(first, options(words, PROCESS_KEYWORDS));
        } else if (service.equals("FS")) {
            return fs(first, options(words, FS_KEYWORDS));
        } else if (service.equals("ZIP")) {
            return zip(first, options(words, ZIP_KEYWORDS));
        } else if (service.equals("QUEUE")) {
            return queue(first, request);
        } else if (service.equals("HANDLE")) {
            return handle(first, words[words.length - 1]);
        } else if (service.equals("TRUST")) {
            // Every TRUST request gets level 5 here, whatever it asks, whereas STAF answers from
            // its configured trust settings.
            return ok("5");
        } else if (service.equals("MISC")) {
            HashMap<String, String> properties = new HashMap<String, String>();
            properties.put("architecture", System.getProperty("os.arch").contains("64") ? "64-bit" : "32-bit");
            return new STAFResult(0, properties.toString(), properties);
        } else if (service.equals("SHUTDOWN")) {
            return ok("");
        }
        return new STAFResult(2, "Unknown service " + service, null);
    }

    private static STAFResult ok(String result) {
        return new STAFResult(STAFResult.Ok, result, null);
    }

    private static STAFResult notFound(String path) {
        return new STAFResult(STAFResult.FileNotFound, "Does not exist: " + path, null);
    }

    private synchronized STAFResult var(String request, String[] words) throws Exception {
        Matcher m = VAR_REQUEST.matcher(request);
        if (m.matches()) {
            Map<String, String> pool = m.group(2).equalsIgnoreCase("SYSTEM") ? systemVars : sharedVars;
            String action = m.group(1).toUpperCase();
            String rest = m.group(3);
            if (action.equals("SET")) {
                int equals = rest.indexOf('=');
                pool.put(rest.substring(0, equals).trim(), rest.substring(equals + 1));
                return ok("");
            }
            String name = rest.trim();
            String value = action.equals("GET") ? pool.get(name) : pool.remove(name);
            return null == value ? new STAFResult(STAFResult.DoesNotExist, name, null) : ok(action.equals("GET") ? value : "");
        }
        if (words[0].equalsIgnoreCase("LIST")) {
            HashMap<String, String> list = new HashMap<String, String>(words[1].equalsIgnoreCase("SYSTEM") ? systemVars : sharedVars);
            return new STAFResult(0, list.toString(), list);
        }
        if (words[0].equalsIgnoreCase("RESOLVE")) {
            String text = request.substring(request.toUpperCase().indexOf("STRING") + 6).trim();
            // Each {name} is replaced once, in a single pass, so a value that itself holds {name}
            // stays as it is; STAF also resolves variables found inside values.
            Matcher variable = Pattern.compile("\\{([^{}]+)\\}").matcher(text);
            StringBuffer resolved = new StringBuffer();
            while (variable.find()) {
                String value = resolve(variable.group(1));
                if (null == value) {
                    return new STAFResult(STAFResult.DoesNotExist, variable.group(1), null);
                }
                variable.appendReplacement(resolved, Matcher.quoteReplacement(value));
            }
            variable.appendTail(resolved);
            return ok(resolved.toString());
        }
        return new STAFResult(STAFResult.InvalidRequestString, request, null);
    }

    private String resolve(String name) throws IOException {
        if (name.equalsIgnoreCase("STAF/Config/Machine")) {
            return InetAddress.getLocalHost().getHostName();
        }
        if (name.equalsIgnoreCase("STAF/Config/OS/Name")) {
            return System.getProperty("os.name");
        }
        return sharedVars.containsKey(name) ? sharedVars.get(name) : systemVars.get(name);
    }

    private STAFResult sem(String action, String event) throws InterruptedException {
        synchronized (postedEvents) {
            if (action.equals("POST")) {
                postedEvents.add(event);
                postedEvents.notifyAll();
            } else if (action.equals("DELETE")) {
                postedEvents.remove(event);
            } else {
                while (!postedEvents.contains(event)) {
                    postedEvents.wait();
                }
            }
        }
        return ok("");
    }

    /**
     * Splits a request into keyword values; a value runs to the next keyword. A keyword that
     * comes again keeps every value, in order.
     */
    private static Map<String, List<String>> options(String[] words, Set<String> keywords) {
        Map<String, List<String>> options = new HashMap<String, List<String>>();
        List<String> current = null;
        StringBuilder value = new StringBuilder();
        for (int i = 0; i <= words.length; i++) {
            if (i == words.length || keywords.contains(words[i].toUpperCase())) {
                if (null != current) {
                    current.add(value.toString());
                }
                if (i < words.length) {
                    String keyword = words[i].toUpperCase();
                    if (!options.containsKey(keyword)) {
                        options.put(keyword, new ArrayList<String>());
                    }
                    current = options.get(keyword);
                    value.setLength(0);
                }
            } else {
                value.append(value.length() > 0 ? " " : "").append(words[i]);
            }
        }
        return options;
    }

    private static String option(Map<String, List<String>> options, String keyword) {
        List<String> values = options.get(keyword);
        return null == values ? null : values.get(0);
    }

    private STAFResult process(String action, Map<String, List<String>> options) throws Exception {
        if (action.equals("STOP")) {
            List<Process> stopped = new ArrayList<Process>();
            synchronized (workloads) {
                String workload = option(options, "WORKLOAD");
                for (Map.Entry<String, List<Process>> entry : workloads.entrySet()) {
                    if (null == workload || entry.getKey().equalsIgnoreCase(workload)) {
                        stopped.addAll(entry.getValue());
                    }
                }
            }
            for (Process process : stopped) {
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
            }
            return ok(Integer.toString(stopped.size()));
        }
        String command = option(options, "COMMAND");
        String executable = command.split(" ")[0];
        if (new File(executable).isFile() && !new File(executable).canExecute()) {
            command = "/bin/sh " + command;
        }
        if (options.containsKey("PARMS")) {
            command = command + " " + option(options, "PARMS");
        }
        ProcessBuilder builder = new ProcessBuilder("/bin/sh", "-c", command);
        if (options.containsKey("WORKDIR")) {
            builder.directory(new File(option(options, "WORKDIR")));
        }
        builder.environment().put("STAF_PORT", Integer.toString(port));
        for (String var : options.containsKey("VAR") ? options.get("VAR") : new ArrayList<String>()) {
            builder.environment().put(var.substring(0, var.indexOf('=')), var.substring(var.indexOf('=') + 1));
        }
        builder.redirectOutput(redirect(option(options, "STDOUT")));
        builder.redirectError(redirect(option(options, "STDERR")));
        Process process = builder.start();
        String workload = options.containsKey("WORKLOAD") ? option(options, "WORKLOAD") : "";
        synchronized (workloads) {
            if (!workloads.containsKey(workload)) {
                workloads.put(workload, new ArrayList<Process>());
            }
            workloads.get(workload).add(process);
        }
        // Without WAIT the reply here is the operating system's process id, where STAF returns the
        // handle of the started process; with WAIT it is just the exit code, where STAF returns a
        // map holding the return code and any returned files.
        if (!options.containsKey("WAIT")) {
            return ok(Long.toString(process.pid()));
        }
        int exitCode = process.waitFor();
        synchronized (workloads) {
            workloads.get(workload).remove(process);
        }
        return ok(Integer.toString(exitCode));
    }

    private static ProcessBuilder.Redirect redirect(String path) {
        if (null == path) {
            return ProcessBuilder.Redirect.DISCARD;
        }
        new File(path).getAbsoluteFile().getParentFile().mkdirs();
        return ProcessBuilder.Redirect.to(new File(path));
    }

    private STAFResult fs(String action, Map<String, List<String>> options) throws IOException {
        if (action.equals("COPY")) {
            if (options.containsKey("FILE")) {
                File from = new File(option(options, "FILE"));
                if (!from.isFile()) {
                    return notFound(from.getPath());
                }
                copy(from, new File(option(options, "TOFILE")));
                return ok("");
            }
            File from = new File(option(options, "DIRECTORY"));
            if (!from.isDirectory()) {
                return notFound(from.getPath());
            }
            copyDirectory(from, new File(option(options, "TODIRECTORY")), options);
            return ok("");
        }
        if (action.equals("CREATE")) {
            File dir = new File(option(options, "DIRECTORY"));
            return dir.mkdirs() || dir.isDirectory() ? ok("") : new STAFResult(10, "Cannot create " + dir, null);
        }
        File entry = new File(option(options, action.equals("LIST") ? "DIRECTORY" : "ENTRY"));
        if (!entry.exists()) {
            return notFound(entry.getPath());
        }
        if (action.equals("GET")) {
            if (options.containsKey("SIZE")) {
                HashMap<String, String> size = size(entry);
                return new STAFResult(0, size.toString(), size);
            }
            return ok(entry.isDirectory() ? "D" : "F");
        }
        if (action.equals("DELETE")) {
            if (entry.isDirectory() && !options.containsKey("RECURSE") && entry.list().length > 0) {
                return new STAFResult(10, "Directory not empty: " + entry, null);
            }
            org.apache.commons.io.FileUtils.forceDelete(entry);
            return ok("");
        }
        // Only files are listed here, always as detail maps sorted by size, whatever LONG, DETAILS
        // or SORTBYSIZE ask; STAF also lists directories and gives plain names unless details are
        // asked for.
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        for (File file : files(entry, options.containsKey("RECURSE"))) {
            if (file.isFile()) {
                HashMap<String, String> info = size(file);
                info.put("name", relative(entry, file));
                info.put("type", "F");
                info.put("lastModifiedTimestamp", new SimpleDateFormat("yyyyMMdd-HH:mm:ss").format(new Date(file.lastModified())));
                info.put("staf-map-class-name", "STAF/Service/FS/FileInfo");
                list.add(info);
            }
        }
        list.sort(Comparator.comparingLong(info -> Long.parseLong(info.get("lowerSize"))));
        return new STAFResult(0, list.toString(), list);
    }

    private static HashMap<String, String> size(File file) {
        HashMap<String, String> size = new HashMap<String, String>();
        size.put("upperSize", Long.toString(file.length() >>> 32));
        size.put("lowerSize", Long.toString(file.length() & 0xffffffffL));
        return size;
    }

    private static List<File> files(File dir, boolean recurse) {
        List<File> files = new ArrayList<File>();
        File[] children = dir.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            files.add(child);
            if (recurse && child.isDirectory()) {
                files.addAll(files(child, true));
            }
        }
        return files;
    }

    private static String relative(File base, File file) {
        return base.toPath().relativize(file.toPath()).toString().replace('\\', '/');
    }

    private static void copy(File from, File to) throws IOException {
        to.getAbsoluteFile().getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * NAME and EXT select files by the name before and after the last dot.
     */
    private static void copyDirectory(File from, File to, Map<String, List<String>> options) throws IOException {
        String name = option(options, "NAME");
        String ext = option(options, "EXT");
        to.mkdirs();
        for (File file : files(from, options.containsKey("RECURSE"))) {
            File target = new File(to, relative(from, file));
            if (file.isDirectory()) {
                if (options.containsKey("KEEPEMPTYDIRECTORIES")) {
                    target.mkdirs();
                }
                continue;
            }
            String fileName = file.getName();
            int dot = fileName.lastIndexOf('.');
            String base = dot == -1 ? fileName : fileName.substring(0, dot);
            String extension = dot == -1 ? "" : fileName.substring(dot + 1);
            if ((null == name || name.equals(base)) && (null == ext || ext.equals(extension))) {
                copy(file, target);
            }
        }
    }

    private STAFResult zip(String action, Map<String, List<String>> options) throws IOException {
        File zipFile = new File(option(options, "ZIPFILE"));
        if (action.equals("ADD")) {
            File dir = new File(option(options, "DIRECTORY"));
            if (!dir.isDirectory()) {
                return notFound(dir.getPath());
            }
            File relativeTo = options.containsKey("RELATIVETO") ? new File(option(options, "RELATIVETO")) : new File("/");
            zipFile.getAbsoluteFile().getParentFile().mkdirs();
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
            try {
                for (File file : files(dir, options.containsKey("RECURSE"))) {
                    if (file.getAbsoluteFile().equals(zipFile.getAbsoluteFile())) {
                        continue;
                    }
                    ZipEntry entry = new ZipEntry(relative(relativeTo, file) + (file.isDirectory() ? "/" : ""));
                    // the comment keeps the execute permission, which the zip format does not hold
                    entry.setComment(file.canExecute() && file.isFile() ? "x" : "");
                    out.putNextEntry(entry);
                    if (file.isFile()) {
                        Files.copy(file.toPath(), out);
                    }
                    out.closeEntry();
                }
            } finally {
                out.close();
            }
            return ok("");
        }
        if (!zipFile.isFile()) {
            return notFound(zipFile.getPath());
        }
        File to = new File(option(options, "TODIRECTORY"));
        ZipFile zip = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(to, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                if (target.exists() && !options.containsKey("REPLACE")) {
                    continue;
                }
                target.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(entry);
                OutputStream out = new FileOutputStream(target);
                try {
                    in.transferTo(out);
                } finally {
                    in.close();
                    out.close();
                }
                target.setExecutable("x".equals(entry.getComment()));
            }
        } finally {
            zip.close();
        }
        return ok("");
    }

    private synchronized STAFResult queue(String action, String request) {
        String upper = request.toUpperCase();
        String handle = request.substring(upper.lastIndexOf("HANDLE") + 6).trim();
        if (!queues.containsKey(handle)) {
            queues.put(handle, new ArrayList<String>());
        }
        if (action.equals("QUEUE")) {
            queues.get(handle).add(request.substring(upper.indexOf("MESSAGE") + 7, upper.lastIndexOf("HANDLE")).trim());
            return ok("");
        }
        // Any action other than QUEUE lists every message of the handle and removes none, whereas
        // STAF's GET takes the message it returns off the queue.
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        for (String message : queues.get(handle)) {
            HashMap<String, String> entry = new HashMap<String, String>();
            entry.put("handle", handle);
            entry.put("message", message);
            list.add(entry);
        }
        return new STAFResult(0, list.toString(), list);
    }

    private synchronized STAFResult handle(String action, String name) {
        if (action.equals("REGISTER")) {
            String handle = Integer.toString(nextHandle++);
            handleNames.put(handle, name);
            return ok(handle);
        }
        if (action.equals("UNREGISTER")) {
            handleNames.remove(name);
            return ok("");
        }
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        for (Map.Entry<String, String> entry : handleNames.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name)) {
                HashMap<String, String> handle = new HashMap<String, String>();
                handle.put("handle", entry.getKey());
                handle.put("name", entry.getValue());
                list.add(handle);
            }
        }
        return new STAFResult(0, list.toString(), list);
    }

    private static Set<String> keywords(String words) {
        return new HashSet<String>(Arrays.asList(words.split(" ")));
    }
}
