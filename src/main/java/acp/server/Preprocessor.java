/*
 * Expands a script file into one text by copying it character by character. Each #include "path"
 * directive is replaced with the contents of the named file, but only where # is the first
 * character of a line. Open files are kept on a stack: an include pushes the new file, its text is
 * copied until it ends, and reading then resumes in the including file right after the closing
 * quote. Relative paths resolve against the including file, and a file still on the stack cannot
 * be included again.
 */
package acp.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Stack;

/**
 * 
 * Permite pre procesar archivos de scripts escritos en JavaScript para agregar
 * funcionalidades que el lenguaje no posee, por ahora nada más permite incluir
 * otros archivos a través de la directiva #include
 * 
 */
public class Preprocessor
{
	/**
	 * nombre del comando de include
	 */
	private static final String COMMAND_INCLUDE = "include";

	/**
	 * Collects the expanded text; it is recreated on each readFile() call.
	 */
	private StringWriter resultWriter;

	/**
	 * The top of the stack is the file being read, and the files below it are its includers, which
	 * the cycle check walks.
	 */
	private Stack<FileRecord> fileRecordStack = new Stack<FileRecord>();

	public Reader readFile(File file) throws IOException
	{
		try
		{
			resultWriter = new StringWriter();
			addFileToStack(file);
			processStack();
			// The text is complete at this point. clean() runs in finally, so the stack is emptied
			// and every file closed even when an include fails.
			return new StringReader(resultWriter.toString());
		}
		finally
		{
			clean();
		}
	}

	/**
	 * copia al resultado el contenido de los archivos de la pila, procesando
	 * los comandos que comienzan con # al principio de una línea
	 */
	private void processStack() throws IOException
	{
		// Starts true so a directive on the very first line of the top file is recognised.
		boolean newLine = true;
		while(!fileRecordStack.isEmpty())
		{
			PushbackReader reader = fileRecordStack.peek().getReader();
			int ch = reader.read();
			if(ch < 0)
			{
				// fin de archivo
				FileRecord record = fileRecordStack.pop();
				record.close();
				continue;
			}

			// The # itself is not copied. The flag stays true after the directive, so an included
			// file can also begin with a directive.
			if(newLine && ch == '#')
			{
				processCommand(reader);
				continue;
			}
			else if(ch == '\r' || ch == '\n')
			{
				// estamos en una newLine
				newLine = true;
			}
			else
				// no estamos en una newLine
				newLine = false;
			resultWriter.write(ch);
		}
	}

	/**
	 * contiene # por lo tanto es un comando, busco el comando, el comando
	 * toma hasta el primer carácter que no es letra ni dígito
	 */
	private void processCommand(PushbackReader reader) throws IOException
	{
		StringBuffer commandBuffer = new StringBuffer();
		for(;;)
		{
			int ch = reader.read();
			// The first character that is neither a letter nor a digit ends the name and is
			// consumed; in #include "a.js" that is the space.
			if(ch < 0 || !Character.isLetterOrDigit(ch))
			{
				break;
			}
			commandBuffer.append((char)ch);
		}

		//command
		String command = commandBuffer.toString();
		if(!command.equals(COMMAND_INCLUDE))
			throw new RuntimeException("Unknown command: " + command);
		// el include toma el path entre comillas
		processInclude(reader);
	}

	/**
	 * procesa una directiva include, lee el path entre comillas dobles y
	 * agrega el archivo a la pila
	 * 
	 * @param reader
	 *            posicionado después del nombre del comando
	 * @throws IOException
	 *             si hubo algún error de I/O
	 */
	private void processInclude(PushbackReader reader) throws IOException
	{
		skipWhiteSpace(reader);

		int ch = reader.read();
		// Whitespace before the opening double quote has already been skipped.
		if(ch != '"')
		{
			// se esperaba una comilla doble
			throw new RuntimeException("Unexpected character");
		}

		StringBuffer pathBuffer = new StringBuffer();
		for(;;)
		{
			ch = reader.read();
			// If the closing quote is missing, the rest of the file becomes the path.
			if(ch < 0 || ch == '"')
				break;
			pathBuffer.append((char)ch);
		}

		// posible path al archivo
		String path = pathBuffer.toString();
		// The rest of the directive line after the closing quote, usually the line break, stays in
		// the including file's reader and is copied after the included text.
		File selectedFile = new File(path);
		addFileToStack(selectedFile);
	}

	/**
	 * agrega el archivo a la pila (lo abre)
	 * 
	 * @param file
	 *            path al archivo que se quiere incluir
	 * @throws IOException
	 */
	private void addFileToStack(File file) throws IOException
	{
		File fileParentDir;
		// An absolute path is used as it is.
		if(file.isAbsolute())
			// es absoluto, ni me molesto en calcular un parent dir
			fileParentDir = file;
		else
		{
			// For example, lib/a.js included from /s/main.js resolves to /s/lib/a.js, while the
			// file passed to readFile() resolves against the working directory.
			if(fileRecordStack.isEmpty())
				// es relativo y no hay archivo actual, relativo al directorio
				// de trabajo
				fileParentDir = new File(System.getProperty("user.dir"));
			else
				// es relativo al directorio del archivo actual
				fileParentDir = fileRecordStack.peek().getFile().getParentFile();
			// se combina el directorio obtenido con el path relativo
			fileParentDir = new File(fileParentDir, file.getPath());
		}

		// The canonical form lets different spellings of one file, such as paths with ".." or
		// through links, compare equal in the cycle check.
		File canonicalFile = fileParentDir.getCanonicalFile();

		// chequeo si no hay cyclic include
		Iterator<FileRecord> iter = fileRecordStack.iterator();
		while(iter.hasNext())
		{
			FileRecord checkedRecord = iter.next();
			// Only files still open are checked. Including the same file twice one after the other
			// is allowed; only a file that includes itself, directly or through its includers,
			// fails.
			if(checkedRecord.getFile().equals(canonicalFile))
				throw new RuntimeException("Cyclic include");
		}

		// abro el archivo y lo pongo en la pila
		FileRecord record = new FileRecord();
		record.open(canonicalFile);
		fileRecordStack.add(record);
	}

	/**
	 * saltea todos los caracteres que cumplen con isWhiteSpace y deja el reader
	 * situado en el primer carácter no whitespace (o al final)
	 * 
	 * @param reader
	 *            reader del que se saltean los caracteres
	 * @throws IOException
	 *             si hubo algún error de I/O
	 */
	private void skipWhiteSpace(PushbackReader reader) throws IOException
	{
		// empiezo salteando todos los signos
		for(;;)
		{
			int ch = reader.read();
			if(ch < 0)
				return;
			if(ch == '\t' || ch == '\n' || Character.isWhitespace(ch))
				continue;
			// The first non-whitespace character is pushed back so processInclude() reads it as
			// the opening quote; the default pushback buffer holds exactly one character.
			reader.unread(ch);
			break;
		}
	}

	private void clean()
	{
		while(!fileRecordStack.isEmpty())
		{
			FileRecord record = fileRecordStack.pop();
			try
			{
				record.close();
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
		}

		try
		{
			resultWriter.close();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * contiene todo lo necesario para recordar por donde andaba en un archivo
	 * 
	 * 
	 */
	private class FileRecord
	{
		private File file;

		private PushbackReader reader;

		private InputStream stream;

		public void open(File file) throws IOException
		{
			this.file = file;
			this.stream = new FileInputStream(file);
			// The file is decoded with the platform's default charset.
			InputStreamReader streamReader = new InputStreamReader(stream);
			reader = new PushbackReader(streamReader);
		}

		public void close() throws IOException
		{
			reader.close();
			stream.close();
		}

		public PushbackReader getReader()
		{
			return reader;
		}

		public File getFile()
		{
			return file;
		}
	}
}
