/*
 * Replacement, written for this suite, of the func-test framework's class locator (outside code
 * that no registry serves): scans the folders and jars of the classpath for the classes of a
 * package (and its sub-packages) that are of a given type and pass the filters.
 */
package com.atlassian.jira.webtests.util;

import com.atlassian.jira.util.Predicate;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassLocator<T>
{
    private final Class<T> type;
    private String packageName = "";
    private boolean allowInner;
    private Predicate<Class<? extends T>> predicate;
    private FileFilter filenameFilter;

    public ClassLocator(Class<T> type)
    {
        this.type = type;
    }

    public ClassLocator<T> setPackage(String packageName)
    {
        this.packageName = packageName;
        return this;
    }

    /** Whether nested classes (names with '$') are found too. */
    public ClassLocator<T> setAllowInner(boolean allowInner)
    {
        this.allowInner = allowInner;
        return this;
    }

    public ClassLocator<T> setPredicate(Predicate<Class<? extends T>> predicate)
    {
        this.predicate = predicate;
        return this;
    }

    /** Sees each class file as a File, e.g. "it/foo/BarTest.class" under its classpath root. */
    public ClassLocator<T> setFilenameFilter(FileFilter filenameFilter)
    {
        this.filenameFilter = filenameFilter;
        return this;
    }

    /** The matching classes, sorted by name. */
    public List<Class<? extends T>> findClasses()
    {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader()
                : ClassLocator.class.getClassLoader();
        final String packagePath = packageName.replace('.', '/');
        final TreeSet<String> classNames = new TreeSet<>();
        try
        {
            final Enumeration<URL> roots = loader.getResources(packagePath);
            for (URL root : Collections.list(roots))
            {
                if ("file".equals(root.getProtocol()))
                {
                    scanFolder(new File(root.toURI()), packagePath, classNames);
                }
                else if ("jar".equals(root.getProtocol()))
                {
                    scanJar(root, packagePath, classNames);
                }
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        catch (URISyntaxException e)
        {
            throw new IllegalStateException(e);
        }
        final List<Class<? extends T>> found = new ArrayList<>();
        for (String className : classNames)
        {
            final Class<?> candidate;
            try
            {
                candidate = Class.forName(className, false, loader);
            }
            catch (ClassNotFoundException | LinkageError e)
            {
                continue; // a class whose dependencies are not on the classpath cannot be a test here
            }
            if (type.isAssignableFrom(candidate))
            {
                final Class<? extends T> typed = candidate.asSubclass(type);
                if (predicate == null || predicate.evaluate(typed))
                {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    private void scanFolder(File folder, String path, TreeSet<String> classNames)
    {
        final File[] children = folder.listFiles();
        if (children == null)
        {
            return;
        }
        for (File child : children)
        {
            final String childPath = path.isEmpty() ? child.getName() : path + "/" + child.getName();
            if (child.isDirectory())
            {
                scanFolder(child, childPath, classNames);
            }
            else
            {
                consider(childPath, child, classNames);
            }
        }
    }

    private void scanJar(URL root, String packagePath, TreeSet<String> classNames) throws IOException
    {
        final URLConnection connection = root.openConnection();
        final JarFile jar;
        if (connection instanceof JarURLConnection)
        {
            jar = ((JarURLConnection) connection).getJarFile();
        }
        else
        {
            final String spec = root.getPath();
            jar = new JarFile(URLDecoder.decode(spec.substring("file:".length(), spec.indexOf("!/")), StandardCharsets.UTF_8.name()));
        }
        for (JarEntry entry : Collections.list(jar.entries()))
        {
            if (!entry.isDirectory() && entry.getName().startsWith(packagePath.isEmpty() ? "" : packagePath + "/"))
            {
                consider(entry.getName(), new File(entry.getName()), classNames);
            }
        }
    }

    private void consider(String resourcePath, File file, TreeSet<String> classNames)
    {
        if (!resourcePath.endsWith(".class") || resourcePath.endsWith("module-info.class") || resourcePath.endsWith("package-info.class"))
        {
            return;
        }
        final String className = resourcePath.substring(0, resourcePath.length() - ".class".length()).replace('/', '.');
        if (!allowInner && className.contains("$"))
        {
            return;
        }
        if (filenameFilter != null && !filenameFilter.accept(file))
        {
            return;
        }
        classNames.add(className);
    }
}
