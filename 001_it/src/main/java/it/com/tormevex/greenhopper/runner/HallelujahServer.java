/*
 * Builds the JUnit 3 suite that the Hallelujah JMS server hands out to clients. It scans package
 * it, inner classes included, for public non-abstract classes whose files match no exclude
 * pattern. JUnit 3 TestCase classes are then added whole, and JUnit 4 classes are expanded into
 * one test per method. Classes of neither kind are skipped after an error log.
 */
package it.com.tormevex.greenhopper.runner;

import com.atlassian.buildeng.hallelujah.api.model.TestCaseName;
import com.atlassian.buildeng.hallelujah.core.JUnitUtils;
import com.atlassian.buildeng.hallelujah.jms.DefaultJMSHallelujahServer;
import com.atlassian.jira.util.Predicate;
import com.atlassian.jira.webtests.util.ClassLocator;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.apache.log4j.Logger;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.TestClass;

public class HallelujahServer extends DefaultJMSHallelujahServer {
    private static Logger logger = Logger.getLogger(HallelujahServer.class);
    /**
     * Regexes matched against the whole class file path; for example it/foo/BarUnautomated.class
     * matches and is not scanned.
     */
    private final static Set<String> excludes
            = new HashSet<String>(Arrays.asList(
            // all classes that end with Unautomated are excluded from being run on server
            ".*/.*Unautomated.class"
    ));


    @SuppressWarnings("unchecked")
    protected TestSuite getTestSuite() {

        TestSuite suite = new TestSuite();
        List<Class<?>> testClasses = new ClassLocator(Object.class).setAllowInner(true).setPredicate(new TestPredicate()).setFilenameFilter(new TestFileFilter()).setPackage("it").findClasses();
        for (Class<?> clazz : testClasses) {
            if (TestCase.class.isAssignableFrom(clazz)) {
                // A JUnit 3 class is added as one suite of its own test methods.
                suite.addTest(new TestSuite((Class<TestCase>) clazz));
            } else if (isJUnit4(clazz)) {
                try {
                    // The runner is built only to read the per-method descriptions, and each one
                    // becomes a single test named by class and method. A class the runner rejects
                    // aborts the whole suite build.
                    BlockJUnit4ClassRunner blockJUnit4ClassRunner = new BlockJUnit4ClassRunner(clazz);
                    List<Description> tests = blockJUnit4ClassRunner.getDescription().getChildren();
                    for (Description test : tests) {
                        suite.addTest(JUnitUtils.testFromTestCaseName(new TestCaseName(test.getClassName(), test.getMethodName())));

                    }

                } catch (InitializationError initializationError) {
                    throw new IllegalStateException("Could not initialise test class " + clazz.getName(), initializationError);
                }

            }
        }

        return suite;
    }

    public boolean isJUnit4(Class clazz) {
        // A class counts as JUnit 4 when it has at least one @Test method. Otherwise it is logged
        // at error level and the caller skips it.
        List<FrameworkMethod> methods = new TestClass(clazz).getAnnotatedMethods(Test.class);
        if (methods.size() == 0) {
            logger.error("this is not junit 4 " + clazz);
        }
        return methods.size() > 0;
    }

    public static junit.framework.Test suite() {
        return new HallelujahServer();
    }

    private class TestPredicate implements Predicate<Class<?>> {
        public boolean evaluate(Class<?> input) {
            // Accepts public, non-abstract classes only; nested ones are let through by the
            // locator's setAllowInner setting.
            if (Modifier.isPublic(input.getModifiers()) && !Modifier.isAbstract(input.getModifiers())) {
                return true;
            }
            return false;
        }
    }

    private class TestFileFilter implements FileFilter {
        public boolean accept(File pathname) {
            for (String excludeRegexp : excludes) {
                // matches needs the whole path to fit the pattern, and a single hit excludes the
                // file.
                if (pathname.toString().matches(excludeRegexp)) {
                    logger.info("excluding " + pathname.toString() + " because it matches " + excludeRegexp);
                    return false;
                }
            }

            return true;
        }
    }

}
