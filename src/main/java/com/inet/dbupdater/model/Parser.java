package com.inet.dbupdater.model;

import com.inet.classloader.LoaderUtils;
import com.inet.dbupdater.databases.DatabaseInfoFactory;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parser to create an AST of the xml input file.
 */
public class Parser {

    private static final Logger logger = LogManager.getLogger("DB Updater");
    /**
     * The DBMS type resolved from its name, passed on to each constructor.
     */
    private int dbConstant = -1;

    /**
     * @param targetDBMS      the name of the database
     */
    public Parser( String targetDBMS )
    {
      dbConstant = DatabaseInfoFactory.getDatabaseType( targetDBMS );
    }

    /**
     * parse a xml file an generate an AST.
     *
     * @param file the xml file to parse
     * @return the root node of the AST
     * @throws SAXException on SAX exception
     * @throws IOException  on IO exception
     */
    public Node parse( File file ) throws SAXException, IOException {
        // The stream is never closed here.
        return parse(new FileInputStream(file));
    }


    /**
     * parse an input xml and generate an AST.
     * 
     * @param in the stream to read the instructions
     * @return the root node of the AST
     * @throws SAXException on SAX exception
     * @throws IOException  on IO exception
     */
    @SuppressFBWarnings(value = "XXE_SAXPARSER", justification = "API can only be called with admin permissions")
    public Node parse(InputStream in) throws SAXException, IOException {
        SAXParserFactory factory = LoaderUtils.newSaxParserFactory();
        try {
            SAXParser saxParser = factory.newSAXParser();
            // A new handler for each parse, so one Parser can parse several inputs in turn.
            ConstructorSAX constructor = new ConstructorSAX(new NodeFactory(), dbConstant);
            // the stream is read as UTF-8
            InputSource is = new InputSource(in);
            // A fixed encoding overrides any encoding declared in the XML prolog.
            is.setEncoding("UTF-8");
            saxParser.parse(is, constructor);
            return constructor.getRoot();
        } catch (ParserConfigurationException e) {
            // Parser configuration errors are logged and give null instead of an exception.
            logger.error(e);
        }
        // Reached only after a ParserConfigurationException.
        return null;
    }
}
