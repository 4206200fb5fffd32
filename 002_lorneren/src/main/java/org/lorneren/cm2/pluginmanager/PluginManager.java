package org.lorneren.cm2.pluginmanager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.JOptionPane;

import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.io.FileIOHandler;
import org.lorneren.cm2.membranepackingalgorithm.MembranePackingAlgorithm;
import org.lorneren.cm2.misc.Cm2_Toolkit;

public class PluginManager {

	/**
	 * All available plugins
	 */
	public Vector<Plugin> plugins 	= new Vector<Plugin>();


	/**
	 * Delay in milliseconds before a compiled source is loaded. It starts at 0 and grows by 1000
	 * after each failed load, and it is never reset while the instance lives.
	 */
	private int sleepCounter		= 0;

	/**
	 * Called on startup. Loads included Java-algorithms into
	 * the "plugins" vector, plus all the remember algorithms
	 * from the last run.
	 */
	public void init(){

		/**
		 * Load Java algorithms into PluginManager
		 */
		String[] included = CM2_CONSTANTS.ALGORITHMS.INCLUDED_ALGORITHMS;

		for(int i=0; i<included.length; ++i){

			try{

				MembranePackingAlgorithm a;

				// An included algorithm that cannot be instantiated is skipped and never shown.
				a = (MembranePackingAlgorithm) Class.forName(included[i]).newInstance();

				Plugin pl = new Plugin();
				pl.setName(a.getName());
				pl.setInformation(a.getFullInformation());
				pl.setJavapath(included[i]);
				pl.setState("Ready");
				pl.setSupportsMDs(a.supportsMicrodomains());
				pl.setSupportsAbsoluteValues(a.supportsAbsoluteValues());
				pl.setOverridesLipids(a.overrideExistingLipids());
				// The "Included" type keeps these out of the saved file and out of rescans.
				pl.setType("Included");

				plugins.add(pl);

			}catch(Exception e){}

		}
		/**
		 * Load known user-defined algorithms and
		 * check their state and type
		 */
		Vector<Plugin> userplugins;

		try{
			userplugins = PluginIO.read();
		}catch(Exception e){
			System.err.println(e.getMessage());
			// If the plugin file cannot be read, only the included algorithms are available.
			return;
		}

		for(int i=0; i<userplugins.size(); ++i){
			Plugin pl = userplugins.get(i);
			
			// Only entries with one of these states and a type of .java or .jar are restored; all
			// others in the file are dropped.
			boolean stateOk = pl.getState().equals("Ready") ||
			pl.getState().equals("Not found") ||
			pl.getState().equals("File not read") ||
			pl.getState().equals("File not found") 
			||
			pl.getState().equals("Compile Error") 
			;
			if(stateOk){
				boolean typeOk = 
					pl.getType().equals(".java") ||
					pl.getType().equals(".jar") ;
				if(typeOk)
					plugins.add(pl);
			}
		}

	}




	public Plugin readToPlugin(File orig) throws Exception{

		Plugin newPlugin	 = new Plugin();
		newPlugin.setOriginalFile(orig);
		// The stored timestamp is what performUpdate compares against to decide whether to reload.
		newPlugin.setLastModified(orig.lastModified());

		if(orig.getName().toLowerCase().endsWith(".java")){

			newPlugin.setType(".java");

			File newjar		= new File(FileIOHandler.getTempJar());
			
			try{
				Cm2_Toolkit.compressToJar(orig, newjar);
			}catch(Exception e){
				newPlugin.setState("Compile Error");
				return newPlugin;
			}
			
			// wait for the compiled jar to be in sync with the file system

			Thread.sleep(this.sleepCounter);

			System.gc();
			System.runFinalization();

			try{

				MembranePackingAlgorithm algo = createMembranePackingAlgorithm(newPlugin, orig);

				return fillPlugin(newPlugin, algo, orig);

			}catch(Exception e){
				// Any failure while loading compiled source is reported as a compile error. The
				// plugin keeps type ".java" and has no name.
				newPlugin.setState("Compile Error");
				e.printStackTrace();
				
				if(!Cm2_Toolkit.amIRunningOnWebstart()){
					// The failed load is not retried here; the longer delay only applies to the
					// next source import. For example, after two failures the next one waits 2000
					// ms.
					this.sleepCounter += 1000;
					JOptionPane.showMessageDialog(null,
							"This error may be a synchronization problem between Java and your local file system.\n"+
							"In this case, re-opening Membrane Algorithms may fix the problem,\n"+
							"because the Thread Sleep counter was set now to "+sleepCounter+"ms.",
							"Java Synchronization Problem",
							JOptionPane.ERROR_MESSAGE);				
				}

			}
			return newPlugin;
		}

		if(orig.getName().toLowerCase().endsWith(".jar")){
			
			newPlugin.setType(".jar");
			
			try{
				
				MembranePackingAlgorithm algo = 
					createMembranePackingAlgorithm(newPlugin, orig);
				return fillPlugin(newPlugin, algo, orig);
				
			}catch(Exception e){
				
				e.printStackTrace();
				// For a jar, every loading failure is reported as "Not found".
				newPlugin.setState("Not found");
				return newPlugin;
			}
		}
		
		// The extension check ignores case; any other extension is rejected.
		throw new Exception("Invalid file extension");

	}


	public MembranePackingAlgorithm createMembranePackingAlgorithm
			(Plugin newPlugin, File originalFile)
	throws Exception{

		File jarfile;

		// For a source file this must be the jar that readToPlugin built with compressToJar just
		// before.
		if(originalFile.getName().toLowerCase().endsWith(".java"))
			jarfile = new File(FileIOHandler.getTempJar());
		else
			jarfile = originalFile;

		URL jarUrl = jarfile.toURI().toURL();

		URLClassLoader loader = new URLClassLoader(
				new URL[]{jarUrl},this.getClass().getClassLoader());

		//  check Manifest

		JarFile realJarFile = null;
		String MPAClassName = null;

		// A jar without a manifest or without this attribute leaves MPAClassName null, and the
		// class is then looked up by file name.
		try{
			realJarFile = new JarFile( jarfile.getAbsoluteFile() );

			Manifest manifest	= realJarFile.getManifest();

			Attributes attributes = manifest.getMainAttributes();
			MPAClassName = attributes.getValue("MembranePackingAlgorithm-Class");

		}catch(Exception e){
			// jar is not extended
		}finally{
			if(realJarFile != null){
				try{ realJarFile.close(); }catch(Exception e){}
			}
		}

		Class pluginClass = null;

		// jar-manifest defines membrane packing algorithm class
		if(MPAClassName != null) {

			newPlugin.setExtendedPlugin(true);

			// The class is loaded by the loader that holds the jar, so its references resolve
			// through the jar URL and then through the parent loader.
			pluginClass = loader.loadClass(MPAClassName.replace('/', '.'));

		}else
		// not extended -> look for .class File
		{

			// The class name comes from the file name, and the class is initialized through the
			// loader that holds the jar.
			pluginClass = Class.forName(
					Cm2_Toolkit.getSimpleName(originalFile), true, loader);
		}

		MembranePackingAlgorithm algo =
			(MembranePackingAlgorithm) pluginClass.newInstance();

		return algo;

	}


	private Plugin fillPlugin(Plugin newPlugin, 
			MembranePackingAlgorithm algo, File file){
		newPlugin.setName(algo.getName());
		newPlugin.setSupportsMDs(algo.supportsMicrodomains());
		newPlugin.setSupportsAbsoluteValues(algo.supportsAbsoluteValues());
		newPlugin.setOverridesLipids(algo.overrideExistingLipids());
		newPlugin.setState("Ready");
		newPlugin.setInformation(algo.getFullInformation());
		newPlugin.setOriginalFile(file);
		newPlugin.setLastModified(file.lastModified());
		return newPlugin;
	}







	/**
	 * A plugin should be added to the list.
	 * Should be checked first if a plugin with
	 * the same name is already in the list.
	 * 
	 * @param name Name of the algorithm
	 * @param file File of the algorithm
	 * @return True, if an algorithm with this name
	 * 		or file already exists
	 */
	public boolean isAlreadyIn(String name, File file){

		for(int i=0; i<this.plugins.size(); ++i){

			if(	name.equals( this.plugins.get(i).getName() ) ||
				equalFiles( this.plugins.get(i).getOriginalFile(), file) )
				return true;

		}

		return false;
	}
	
	
	public void writeToDisc(){
		Vector<Plugin> output = new Vector<Plugin>();

		for(int i=0; i<plugins.size(); ++i){
			Plugin pl = plugins.get(i);
			
			// Only user plugins are persisted. Entries with no type are dropped as well.
			if(pl.type != null && 
					!pl.type.equals("Included") )
				output.add(pl);
		}
		
		try{
			PluginIO.write(output);
		}catch(Exception e){
			System.err.println(e.getMessage());
		}
	}
	

	/**
	 * A plugin should be added to the list.
	 * Should be checked first if a plugin with
	 * the same name is already in the list.
	 * 
	 * @param name Name of the algorithm
	 * @param file File of the algorithm
	 * @param exceptforthis
	 * 	Checks all Plugins in the Manager, 
	 * 	except for this one.
	 * @return True, if an algorithm with this name
	 * 		or file already exists
	 */
	public boolean isAlreadyIn(String name, File file, Plugin exceptforthis){

		for(int i=0; i<this.plugins.size(); ++i){

			// Identity comparison, so an entry being renamed does not clash with itself.
			if(plugins.get(i) == exceptforthis) continue;
			
			if(	name.equals( this.plugins.get(i).getName() ) ||
				equalFiles( this.plugins.get(i).getOriginalFile(), file) )
				return true;

		}

		return false;
	}

	private boolean equalFiles(File file1, File file2){
		if(file1 == null || file2 == null) return false;
		// Paths are compared without regard to case, so two paths differing only in case count as
		// the same file.
		if(file1.getAbsolutePath().equalsIgnoreCase(file2.getAbsolutePath()))
			return true;
		return false;
	}

	/**
	 * Rescans all files of the imported plugins.
	 */
	public void performUpdate(){

		Vector<Plugin> finishedPlugins = new Vector<Plugin>();

		for(int i=0; i<this.plugins.size(); ++i){

			Plugin plugin = this.plugins.get(i);
			
			if("Included".equals(plugin.type)){
				finishedPlugins.add(plugin);
				continue;
			}

			File file = plugin.getOriginalFile();
			
			if(file != null && file.exists()){

				if(!file.canRead()){
					plugin.setState("File not read");
					finishedPlugins.add(plugin);
				}else{

					plugin.setState("Ready");

					// Check lastModified
					plugin.setLastModified(0);

					long realage = file.lastModified();

					if(realage == plugin.getLastModified()){
						finishedPlugins.add(plugin);
					}else{

						try{

							Plugin newplugin;
							newplugin = this.readToPlugin(plugin.getOriginalFile());

							// On a failed reload the old name is kept, so the entry survives the
							// empty-name filter below.
							if(!"Ready".equals(newplugin.state)){
								newplugin.setName(plugin.getName());
							}
							finishedPlugins.add(newplugin);

						}catch(Exception e){
							// If readToPlugin throws, the plugin is left out of the rebuilt list.
							e.printStackTrace();
						}

					}
				}

			}else{
				plugin.setState("File not found");
				finishedPlugins.add(plugin);
			}
		}

		plugins.clear();

		Hashtable<String, String> names = new Hashtable<String, String>();
		Hashtable<String, String> files = new Hashtable<String, String>();

		for(int i=0; i<finishedPlugins.size(); ++i){

			Plugin plugin = finishedPlugins.get(i);
			String name = plugin.getName();
			
			// Entries without a name are dropped, included ones too.
			if(name == null || name.length() < 1) continue;
			
			if("Included".equals(plugin.type)){
				plugins.add(plugin);
			}else{

				// The first entry with a given name or path wins. Included algorithms are neither
				// checked nor recorded here.
				if(!names.containsKey(plugin.getName()) && 
					!files.containsKey(plugin.getOriginalFile().getAbsolutePath())){

					names.put(plugin.getName(), "");
					files.put(plugin.getOriginalFile().getAbsolutePath(), "");

					plugins.add(plugin);

				}

			}

		}

	}

	/**
	 * Copies all imported algorithm settings
	 * into the workspace.
	 * 
	 * @throws Exception When certain files cannot be
	 * created inside the workspace.
	 */
	public void writeAlgorithmSettings(Plugin plugin, 
			MembranePackingAlgorithm algo) throws Exception{

		File destDir = new File(
				DataPool.workspace.getAbsolutePath() +
				File.separator +
				CM2_CONSTANTS.IO.ALGORITHM_SETTINGS.getName() +
				File.separator +
				plugin.getName());
		
		// The directory is per plugin name, so two plugins with the same name share settings.
		if(!destDir.exists() && !destDir.mkdirs())
			throw new Exception("Cannot create Directories inside Workspace");

		// FIRST CASE - JAVA INCLUDED ALGORITHM
		if( plugin.type.equals("Included")){

			File source = new File(FileIOHandler.home +
					"cm2settings" + File.separator + plugin.getName());

			// An included algorithm with no readable settings folder copies nothing.
			if(!source.canRead()) return;

			File[] files = source.listFiles();

			for(int i=0; i<files.length; ++i){

				File out = new File(destDir.getAbsolutePath()+File.separator
						+files[i].getName());

				// A file is copied only when the destination is missing or older, so newer files
				// in the workspace are kept.
				if( !out.exists() ||
					out.lastModified() < files[i].lastModified()
					){

					BufferedInputStream bis = 
						new BufferedInputStream( new FileInputStream(files[i]));
					BufferedOutputStream bos =
						new BufferedOutputStream(new FileOutputStream(out));

					byte[] bytes = new byte[1024];
					int bytesread;

					while((bytesread = bis.read(bytes))>=0){
						bos.write(bytes, 0, bytesread);
					}
					bis.close();
					bos.close();

				}
			}

		return;
		}

		// SECOND CASE - EXTENDED JAR
		if( plugin.type.equals(".jar")){

			File source = plugin.getOriginalFile();

			if(!source.canRead()) return;

			try{
				Cm2_Toolkit.extractFromJar(
						source.getAbsolutePath(), 
						destDir.getAbsolutePath()+"temp");
			}catch(Exception e){
				e.printStackTrace();
			}

			// delete Jar metadata
			(new File(destDir.getAbsolutePath()+"temp"
					+File.separator+"META-INF")).delete();
			(new File(destDir.getAbsolutePath()+"temp"
					+File.separator+".project")).delete();
			(new File(destDir.getAbsolutePath()+"temp"
					+File.separator+".classpath")).delete();
			(new File(destDir.getAbsolutePath()+"temp"
					+File.separator+"META-INF")).deleteOnExit();
			(new File(destDir.getAbsolutePath()+"temp"
					+File.separator+".project")).deleteOnExit();
			(new File(destDir.getAbsolutePath()+"temp"
					+File.separator+".classpath")).deleteOnExit();

			// The jar is extracted into a sibling folder named with the suffix "temp". Class files
			// are skipped, so only resources reach the workspace.
			File[] files = new File(destDir.getAbsolutePath()+"temp").listFiles();

			for(int i=0; i<files.length; ++i){

				if(files[i].getName().endsWith(".class")){
					files[i].delete();
					files[i].deleteOnExit();
					continue;
				}

				File out =
					new File(destDir.getAbsolutePath()+File.separator
						+files[i].getName());

				if( !out.exists() ||
					out.lastModified() < files[i].lastModified()
					){

					BufferedInputStream bis =
						new BufferedInputStream( new FileInputStream(files[i]));
					BufferedOutputStream bos =
						new BufferedOutputStream(new FileOutputStream(out));

					byte[] bytes = new byte[1024];
					int bytesread;

					while((bytesread = bis.read(bytes))>=0){
						bos.write(bytes, 0, bytesread);
					}
					bis.close();
					bos.close();

				}
			}

			// The temporary extraction folder is removed once copying is done.
			Cm2_Toolkit.deleteDir(
					new File(destDir.getAbsolutePath()+"temp")
					,true);

			return;
		}

	}
	
}
