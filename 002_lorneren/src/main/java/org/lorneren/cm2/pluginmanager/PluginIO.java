package org.lorneren.cm2.pluginmanager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Vector;

import org.lorneren.cm2.constants.CM2_CONSTANTS;

public class PluginIO {

	static File outfile = CM2_CONSTANTS.IO.PLUGIN_FILE;

	public static void write(Vector<Plugin> output) throws Exception{
		BufferedWriter bw = new BufferedWriter(
				new FileWriter(outfile));
		bw.write("This file stores information about the imported plugin algorithms.");
		bw.write("Do not edit!");
		bw.newLine();
		bw.newLine();
		bw.newLine();


		for(int i=0; i<output.size(); ++i){
			Plugin plugin = output.get(i);
			if(plugin.getName()!=null){
				bw.write(makeString("Name", plugin.getName()));
				bw.newLine();
			}
			if(plugin.supportsMDs()!=null){
				bw.write(makeString("SupportsMicrodomains", ""+plugin.supportsMDs()));
				bw.newLine();
			}
			if(plugin.supportsAbsoluteValues()!=null){
				bw.write(makeString("SupportsAbsoluteValues", ""+plugin.supportsAbsoluteValues()));
				bw.newLine();
			}
			if(plugin.overridesLipids()!=null){
				bw.write(makeString("OverridesLipids", ""+plugin.overridesLipids()));
				bw.newLine();
			}
			if(plugin.getInformation()!=null){
				bw.write(makeString("Information", plugin.getInformation()));
				bw.newLine();
			}
			if(plugin.getOriginalFile()!=null){
				bw.write(makeString("File", 
						plugin.getOriginalFile().getAbsolutePath()));
				bw.newLine();
			}
			if(plugin.getState()!=null){
				bw.write(makeString("State", plugin.getState()));
				bw.newLine();
			}
			if(plugin.getType()!=null){
				bw.write(makeString("Type", plugin.getType()));
				bw.newLine();
			}
			bw.write(makeString("LastModified", plugin.getLastModified()+""));
			bw.newLine();
			bw.write("#/ENTRY#");
			bw.newLine();
		}
		bw.close();
	}


	private static String makeString(String key, String value){

		StringBuilder sb = new StringBuilder();

		sb.append('<');
		sb.append(key);
		sb.append('>');

		sb.append(value);

		return sb.toString();

	}


	public static Vector<Plugin> read() throws Exception{

		Vector<Plugin> input = new Vector<Plugin>();

		BufferedReader br = new BufferedReader(
				new FileReader(outfile));

		String line;

		Plugin newpl = new Plugin();

		String lastKey = null;

		while( (line = br.readLine()) != null ){
			
			if(line.equals("#/ENTRY#")){
				input.add(newpl);
				newpl = new Plugin();
				lastKey = null;
				continue;
			}

			if(!line.startsWith("<")){
				if("Information".equals(lastKey)){
					String info = newpl.getInformation();
					newpl.setInformation(info == null ? line : info + "\n" + line);
				}
				continue;
			}

			try{
				String[] parts = line.split(">", 2);

				String key = parts[0].replaceAll("<", "").trim();
				lastKey = key;
				String value = parts[1].trim();

				if(key == null || key.length()<1) continue;
				if(value == null || value.length()<1) continue;

				if(key.equals("Name"))
					newpl.setName(value);
						else
				if(key.equals("SupportsMicrodomains"))
					newpl.setSupportsMDs(Boolean.parseBoolean(value));
						else
				if(key.equals("SupportsAbsoluteValues"))
					newpl.setSupportsAbsoluteValues(Boolean.parseBoolean(value));
							else
				if(key.equals("OverridesLipids"))
					newpl.setOverridesLipids(Boolean.parseBoolean(value));
							else
				if(key.equals("Information"))
					newpl.setInformation(value);
						else
				if(key.equals("File"))
					newpl.setOriginalFile(new File(value));
						else
				if(key.equals("State"))
					newpl.setState(value);
						else
				if(key.equals("Type"))
					newpl.setType(value);
						else
				if(key.equals("LastModified"))
					newpl.setLastModified(Long.parseLong(value));

			}catch(Exception e){
				continue;
			}
		}

		br.close();

		return input;

	}


}
