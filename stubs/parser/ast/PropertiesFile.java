// Stand-in for PRISM's parser, which no registry serves: own code, written from what cd calls.
package parser.ast;

/**
 * Properties are given on the command line, so no properties file is read: cd passes null where one is taken.
 */
public class PropertiesFile {
}
