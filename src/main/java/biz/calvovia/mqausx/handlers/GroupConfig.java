package biz.calvovia.mqausx.handlers;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.Properties;

/**
 * Group configuration file reader.
 */
public class GroupConfig implements Serializable
{
	private String 		groupFileName	= "mqausx_group.ini";
	private String[] 	groups;
	private Properties 	properties;

	/**
	 * Default constructor
	 * 
	 * @throws FileNotFoundException if the properties file is not found
	 */
	public GroupConfig() throws FileNotFoundException
	{
		loadGroups();
	}

	/**
	 * Load the group configuration data from the
	 * groups properties file.
	 * 
	 * @throws FileNotFoundException if the properties file is not found
	 */
	private void loadGroups() throws FileNotFoundException
	{
		String 		propName = "Group";
		groups = new String[10];
		
		String strHomeDir = System.getProperty("MQAUSXCLNT_HOME");
		if (strHomeDir == null)
			strHomeDir = System.getProperty("user.home");
		
		String strFileName = strHomeDir + System.getProperty("file.separator") + groupFileName;
		
		int homeDirLength = strHomeDir.length();
		if (strHomeDir.lastIndexOf(System.getProperty("file.separator")) == (homeDirLength-1))
			strFileName = strHomeDir + groupFileName;
		
		properties = new Properties();
		
		try (FileInputStream fis = new FileInputStream(strFileName)) {
			properties.load(fis);
			
			for (int i=1; i <= 9; i++)
			{
				groups[i] = properties.getProperty(propName+i, "");
			}
		} catch (FileNotFoundException e) {
			throw e;
		} catch (Exception e) {
			clearGroups();
		}
	}
	
	/**
	 * Clear the groups array
	 */
	private void clearGroups() 
	{
		groups = new String[10];
	}
	
	/**
	 * Get the specified group
	 * 
	 * @param index the group index to retrieve
	 * @return the specified group or null if group is not set
	 */
	public String getGroup(int index)
	{
		if (index < 1 || index > 9)
			return null;
		
		if (groups[index] == null)
			return null;
		
		if ("".equals(groups[index].trim()))
			return null;
		
        return groups[index].trim();
    }
}
