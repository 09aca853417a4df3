/*
 * Turns a DOM node holding Ant markup into a temporary build file and runs it. executeAsAntTarget
 * picks a fixed path and hands off to generateAntScript. That method recreates the file and
 * appends, in order, the project header, taskdef lines for the custom tasks and ant-contrib, one
 * property per token, the node's child content and the closing project tag. AntUtils then runs the
 * result. The order matters: tasks and properties must be written before the copied markup that
 * uses them, and the footer must come last to close the project element.
 */
package com.wm.cis.ant;

import com.ibm.staf.ant.taskdef.STAF;
import com.wm.alf.ant.taskdefs.GenerateALFSummary;
import com.wm.cis.ant.taskdefs.CheckDiskSpace;
import com.wm.cis.ant.taskdefs.DynamicTestStatusReporter;
import com.wm.cis.ant.taskdefs.ExecuteTargetForEachNode;
import com.wm.cis.ant.taskdefs.GenerateCoverageStatistics;
import com.wm.cis.ant.taskdefs.GenerateInstalledComponentReport;
import com.wm.cis.ant.taskdefs.GenerateJunitSummary;
import com.wm.cis.ant.taskdefs.GenerateNunitSummary;
import com.wm.cis.ant.taskdefs.GenerateQFTestSummary;
import com.wm.cis.ant.taskdefs.GenerateTestConfig;
import com.wm.cis.ant.taskdefs.GenerateTestSummaryFromCSV;
import com.wm.cis.ant.taskdefs.GetBuildNumber;
import com.wm.cis.ant.taskdefs.GetBuildNumberFromSandbox;
import com.wm.cis.ant.taskdefs.GetLatestInstaller;
import com.wm.cis.ant.taskdefs.ISNewBuildAvailable;
import com.wm.cis.ant.taskdefs.LineMatcher;
import com.wm.cis.ant.taskdefs.ParseFileTask;
import com.wm.cis.constants.CISConstants;
import com.wm.utils.AntUtils;
import com.wm.utils.FileUtils;
import com.wm.utils.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;

public class AntExecutor
{

    private AntExecutor()
    {
    }

    /**
     * Writes the script for item and runs it; a null item returns before any file is touched. Each
     * token becomes an Ant property, so markup in item can refer to a token as ${key}.
     */
    @SuppressWarnings("rawtypes")
    public static void executeAsAntTarget( Node item, LinkedHashMap tokens ) throws Exception
    {
        if ( null == item )
        {
            return;
        }
        // create temp build.xml
        String tempBuildFilePath = CISConstants.LOCAL_TASK_HOME + File.separator + "temp" + File.separator + "temp_build.xml";

        // Every call uses this same path under LOCAL_TASK_HOME/temp, so each call overwrites the
        // previous script and calls must not overlap.
        generateAntScript( item, tempBuildFilePath, tokens );

        // execute the target in the temp build.xml
        AntUtils.executeAntTarget( tempBuildFilePath );
    }

    /**
     * Builds the script without running it; executeAsAntTarget runs it afterwards.
     */
    @SuppressWarnings("rawtypes")
    public static void generateAntScript( Node item, String tempBuildFilePath, LinkedHashMap tokens ) throws IOException, TransformerException
    {
        File buildFile = new File( tempBuildFilePath );
        // delete returns false when no file exists, and that is ignored. createNewFile then leaves
        // an empty file, so the appends below start from nothing instead of adding to the last
        // script. It throws IOException if the temp directory is missing.
        buildFile.delete();
        buildFile.createNewFile();

        // Opens the project element; everything written before dumpAntFooter lands inside it.
        dumpAntHeader( tempBuildFilePath);

        // Taskdefs are top-level, so Ant defines these tasks before any target in the copied
        // markup runs.
        defineCustomTasks( tempBuildFilePath );

        // Tokens come before the node's markup. Because an Ant property cannot be changed once
        // set, a property of the same name inside that markup does not override a token.
        addTokensAsAntProperty(tempBuildFilePath, tokens);

        // Appends the serialised child content of item, as returned by XMLUtils, directly inside
        // the project element.
        FileUtils.addContentToFile( tempBuildFilePath, XMLUtils.getChildContentAsString( item ) );

        // Must be last, since it closes the project element opened by dumpAntHeader.
        dumpAntFooter( tempBuildFilePath);

    }

    /**
     * Registers each custom task under the element name the copied markup uses for it. The class
     * names come from class literals, so a missing class fails compilation rather than at Ant run
     * time.
     */
    private static void defineCustomTasks( String tempBuildFilePath ) throws IOException
    {
        addTaskDefFromClass(tempBuildFilePath, "parsefile", ParseFileTask.class.getName());
        addTaskDefFromClass(tempBuildFilePath, "linematcher", LineMatcher.class.getName());
        addTaskDefFromClass(tempBuildFilePath, "generateInstalledComponentReport", GenerateInstalledComponentReport.class.getName());
        addTaskDefFromClass(tempBuildFilePath, "generateALFSummary", GenerateALFSummary.class.getName());
        addTaskDefFromClass(tempBuildFilePath, "staf", STAF.class.getName());
        addTaskDefFromClass(tempBuildFilePath, "getBuildNumber", GetBuildNumber.class.getName());
        addTaskDefFromClass(tempBuildFilePath, "generateJunitSummary", GenerateJunitSummary.class.getName());
        addTaskDefFromClass(tempBuildFilePath, "generateNunitSummary", GenerateNunitSummary.class.getName());
        addTaskDefFromClass(tempBuildFilePath, "generateQFTestSummary", GenerateQFTestSummary.class.getName());
        addTaskDefFromClass(tempBuildFilePath, "checkDiskSpace", CheckDiskSpace.class.getName());
        addTaskDefFromClass(tempBuildFilePath, "generateCoverageStatistics",GenerateCoverageStatistics.class.getName() );
        addTaskDefFromClass(tempBuildFilePath, "isnewbuildavailable", ISNewBuildAvailable.class.getName());
        addTaskDefFromClass(tempBuildFilePath, "getbuildnumberfromsandbox", GetBuildNumberFromSandbox.class.getName());
        addTaskDefFromClass(tempBuildFilePath, "dynamicTestStatusReporter", DynamicTestStatusReporter.class.getName());
        addTaskDefFromClass(tempBuildFilePath, "getLatestInstaller", GetLatestInstaller.class.getName());
        addTaskDefFromClass(tempBuildFilePath, "generateTestConfig", GenerateTestConfig.class.getName());
        addTaskDefFromClass(tempBuildFilePath, "generateTestSummaryFromCSV", GenerateTestSummaryFromCSV.class.getName());
        addTaskDefFromClass(tempBuildFilePath, "executeTargetForEachNode", ExecuteTargetForEachNode.class.getName());

        //add ant-contrib task defs
        addTaskDefFromResource(tempBuildFilePath, "net/sf/antcontrib/antlib.xml");
    }

    /**
     * Writes a taskdef that loads an antlib descriptor from the classpath; for the ant-contrib
     * resource this defines every task that descriptor lists in one line.
     */
    private static void addTaskDefFromResource(String tempBuildFilePath, String resourceName) throws IOException
    {

        FileUtils.addContentToFile( tempBuildFilePath, CISConstants.lineSeparator );
        FileUtils.addContentToFile( tempBuildFilePath, "<taskdef resource=\"" + resourceName + "\"/>" );
    }

    /**
     * Each taskdef is preceded by a line separator so every element starts on its own line.
     */
    private static void addTaskDefFromClass(String tempBuildFilePath, String taskName, String taskClass) throws IOException
    {

        FileUtils.addContentToFile( tempBuildFilePath, CISConstants.lineSeparator );
        FileUtils.addContentToFile( tempBuildFilePath, "<taskdef name=\"" + taskName + "\" classname=\"" + taskClass + "\"/>" );
    }



    /**
     * Walks tokens in insertion order, which LinkedHashMap keeps, so properties appear in the file
     * in the order entries were put. Ant expands ${...} in a value using properties already set,
     * so a token can refer only to tokens put before it. An empty map writes nothing.
     */
    @SuppressWarnings("rawtypes")
    private static void addTokensAsAntProperty( String tempBuildFilePath, LinkedHashMap tokens ) throws IOException
    {
        Set keys = tokens.keySet();
        // get iterator
        Iterator keyIterator = keys.iterator();

        // traverse hashmap
        while ( keyIterator.hasNext() )
        {
            String key = keyIterator.next().toString();
            // The value is looked up by the key's string form, so keys must be Strings. Otherwise
            // get returns null, and toString on a null value throws NullPointerException.
            String value = tokens.get( key ).toString();
            addAntProperty( tempBuildFilePath, key, value );
        }
    }

    /**
     * Appends one property line with name and value escaped for a double-quoted attribute. For
     * example, name a and value x"y<z become name="a" value="x&quot;y&lt;z". It must be called
     * between dumpAntHeader and dumpAntFooter.
     */
    public static void addAntProperty( String tempBuildFilePath, String name, String value ) throws IOException
    {
        FileUtils.addContentToFile( tempBuildFilePath, CISConstants.lineSeparator );
        FileUtils.addContentToFile( tempBuildFilePath, "<property name=\"" + escapeXmlAttribute( name ) + "\" value=\"" + escapeXmlAttribute( value ) + "\"/>" );
    }

    // escapes characters that would break out of a double-quoted XML attribute
    private static String escapeXmlAttribute( String text )
    {
        // A null text stays null, so the concatenation in addAntProperty writes the four letters
        // null as the attribute.
        if ( text == null )
        {
            return null;
        }
        // & is replaced first so the entities added by later replacements are not escaped again.
        // a"b becomes a&quot;b, whereas replacing & last would give a&amp;quot;b. Apostrophes are
        // left alone, which is harmless inside double quotes.
        return text.replace( "&", "&amp;" ).replace( "\"", "&quot;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }


    /**
     * Names 'default' as the project's default target, which the header itself does not define. It
     * runs tstamp at project level, so DSTAMP, TSTAMP and TODAY are set before any target.
     */
    public static void dumpAntHeader( String filePath ) throws IOException
    {
        FileUtils.addContentToFile( filePath, CISConstants.lineSeparator );
        FileUtils.addContentToFile( filePath, "<project name=\"temp\" default=\"default\">" );
        FileUtils.addContentToFile( filePath, "<tstamp/>");
    }

    /**
     * Closes the project; anything appended after this falls outside it.
     */
    public static void dumpAntFooter( String filePath ) throws IOException
    {
        FileUtils.addContentToFile( filePath, CISConstants.lineSeparator );
        FileUtils.addContentToFile( filePath, "</project>" );
    }

}
