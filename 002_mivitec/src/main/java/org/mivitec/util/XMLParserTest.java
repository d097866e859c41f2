/*
 * Prints an indented outline of a parsed document to standard output by overriding the parser's
 * tag and text callbacks, indenting two spaces per entry of tagPath; main parses the file named by
 * its first argument.
 */
package org.mivitec.util;

import java.io.FileInputStream;
import java.util.Map;

public class XMLParserTest extends OutsideInParser
{

	@Override
	protected void handleTag(Object[] tagPath, CharSequence tagName, Map attributes, CharSequence tagString, int headerStart, int headerEnd, int bodyStart, int bodyEnd)
	{
		for(int i=0; i<tagPath.length; i++) System.out.print("  ");
		
		System.out.println("<" + tagName + ">  [" + attributes + "]");
		
		// Called between the opening and closing lines, so anything it reports for the tag's body
		// prints between them.
		super.handleTag(tagPath, tagName, attributes, tagString, headerStart, headerEnd, bodyStart, bodyEnd);
		
		for(int i=0; i<tagPath.length; i++) System.out.print("  ");
		
		System.out.println("</" + tagName + ">");
	}
	
	@Override
	protected void handleNonXMLText(Object[] tagPath, CharSequence str, int startPos, int endPos)
	{
		for(int i=0; i<tagPath.length; i++) System.out.print("  ");
		
		System.out.println(str.subSequence(startPos, endPos));
	}
	
	@Override
	protected void handleXMLBodyText(Object[] tagPath, CharSequence str, int startPos, int endPos)
	{
		for(int i=0; i<tagPath.length; i++) System.out.print("  ");
		
		System.out.println(str.subSequence(startPos, endPos));
	}

    
  static public void main(String[] args) throws Exception
  {
  	XMLParserTest tester = new XMLParserTest();

    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
  	// Needs at least one argument; with none, args[0] throws ArrayIndexOutOfBoundsException.
  	tester.parseStream(new FileInputStream(args[0]));
  } 
}
