/*
 * Holds resource identifiers and the helpers that load them: integer codes, paths under "/r/" for
 * images, fonts, language files and meshes, and methods that read raw bytes from the classpath,
 * build lcdui images, load m3g Image2D objects, and slice a sprite sheet into equal Image2D
 * frames. Text files are read into the shared static lines array, and getLine serves entries from
 * it, so loadTextLines must run before getLine returns anything but null. Loading another file
 * replaces the lines for every caller. Every loader reports failure by returning null rather than
 * by throwing, except loadTextLines when its file is missing.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;

/**
 * Almost every member is static; the single object from getInstance is needed only because
 * loadResource and readResource are instance methods that locate files through getClass().
 */
public class Resources
{
    // Numeric identifiers
    public final static int CODE_0   = 0;
    /**
     * CODE_1 adds 0, so it shares the value 0 with CODE_0; from here each code steps by one,
     * giving CODE_n = n - 1 up to CODE_44 = 43. Inserting a code anywhere in this chain shifts
     * every value after it.
     */
    public final static int CODE_1   = CODE_0   + 0;
    public final static int CODE_2   = CODE_1   + 1;
    public final static int CODE_3   = CODE_2   + 1;
    public final static int CODE_4   = CODE_3   + 1;
    public final static int CODE_5   = CODE_4   + 1;
    public final static int CODE_6   = CODE_5   + 1;
    public final static int CODE_7   = CODE_6   + 1;
    public final static int CODE_8   = CODE_7   + 1;
    public final static int CODE_9   = CODE_8   + 1;
    
    public final static int CODE_10  = CODE_9   + 1;
    public final static int CODE_11  = CODE_10  + 1;
    public final static int CODE_12  = CODE_11  + 1;
    public final static int CODE_13  = CODE_12  + 1;
    public final static int CODE_14  = CODE_13  + 1;
    public final static int CODE_15  = CODE_14  + 1;
    public final static int CODE_16  = CODE_15  + 1;
    
    public final static int CODE_17  = CODE_16   + 1;
    public final static int CODE_18  = CODE_17  + 1;
    public final static int CODE_19  = CODE_18  + 1;
    public final static int CODE_20  = CODE_19  + 1;
    public final static int CODE_21  = CODE_20  + 1;
    public final static int CODE_22  = CODE_21  + 1;
    public final static int CODE_23  = CODE_22  + 1;
    
    public final static int CODE_24  = CODE_23  + 1;
    public final static int CODE_25  = CODE_24  + 1;
    public final static int CODE_26  = CODE_25  + 1;
    public final static int CODE_27  = CODE_26  + 1;
    public final static int CODE_28  = CODE_27  + 1;
    public final static int CODE_29  = CODE_28  + 1;
    public final static int CODE_30  = CODE_29  + 1;
    public final static int CODE_31  = CODE_30  + 1;
    public final static int CODE_32  = CODE_31  + 1;
    public final static int CODE_33  = CODE_32  + 1;
    public final static int CODE_34  = CODE_33  + 1;
    public final static int CODE_35  = CODE_34  + 1;
    public final static int CODE_36  = CODE_35  + 1;
    public final static int CODE_37  = CODE_36  + 1;
    public final static int CODE_38  = CODE_37  + 1;
    
    public final static int CODE_39  = CODE_38  + 1;
    public final static int CODE_40  = CODE_39  + 1;
    public final static int CODE_41  = CODE_40  + 1;
    public final static int CODE_42  = CODE_41  + 1;
    
    public final static int CODE_43 = CODE_42  + 1;
    
    public final static int CODE_44 = CODE_43 + 1;
    
    /**
     * The step of 4 takes the value from 43 to 47, so 44, 45 and 46 belong to no constant; CODE_46
     * is then 48 and CODE_47 is 49.
     */
    public final static int CODE_45 = CODE_44 + 4;
    
    public final static int CODE_46 = CODE_45  + 1;
    
	public final static int CODE_47 = CODE_46  + 1;
    
	/**
	 * All four starts (49, 53, 54, 55) are computed from CODE_47, so changing CODE_47 moves every
	 * briefing block with it.
	 */
	public final static int[] BRIEFING_FIRST_LINES = {CODE_47, CODE_47 + 4, CODE_47 + 5, CODE_47 + 6};

	/**
	 * Each start in BRIEFING_FIRST_LINES plus the matching count here gives the next start:
	 * 49+4 = 53, 53+1 = 54, 54+1 = 55 and 55+3 = 58.
	 */
	public final static int[] BRIEFING_LINE_COUNTS = {4, 1, 1, 3};
    
    /**
     * CODE_49 = 49 + 9 = 58, the first value past the last briefing block, and the chain again
     * steps by one, so CODE_n = n + 9 up to CODE_77 = 86. No CODE_48 is declared.
     */
    public final static int CODE_49 = CODE_47 + 9;
    
    public final static int CODE_50 = CODE_49 + 1;

    public final static int CODE_51 = CODE_50 + 1;
    
    public final static int CODE_52 = CODE_51 + 1;
    
    public final static int CODE_53 = CODE_52 + 1;
    
    public final static int CODE_54 = CODE_53 + 1;
    
    public final static int CODE_55 = CODE_54 + 1;
    
    public final static int CODE_56 = CODE_55 + 1;
    
    public final static int CODE_57 = CODE_56 + 1;
    
    public final static int CODE_58 = CODE_57 + 1;
    
    public final static int CODE_59 = CODE_58 + 1;
    
    public final static int CODE_60 = CODE_59 + 1;
    
    public final static int CODE_61 = CODE_60 + 1;
    
    public final static int CODE_62 = CODE_61 + 1;
    
    public final static int CODE_63 = CODE_62 + 1;
    
    public final static int CODE_64 = CODE_63 + 1;
    
    public final static int CODE_65 = CODE_64 + 1;
    
    public final static int CODE_66 = CODE_65 + 1;
    
    public final static int CODE_67 = CODE_66 + 1;
    
    public final static int CODE_68 = CODE_67 + 1;
    
    public final static int CODE_69 = CODE_68 + 1;
    
    public final static int CODE_70 = CODE_69 + 1;
    
    public final static int CODE_71 = CODE_70 + 1;
    
    public final static int CODE_72 = CODE_71 + 1;
    
    public final static int CODE_73 = CODE_72 + 1;
    
    public final static int CODE_74 = CODE_73 + 1;
    
    public final static int CODE_75 = CODE_74 + 1;

    public final static int CODE_76 = CODE_75 + 1;

    public final static int CODE_77 = CODE_76 + 1;
    
    // Root directory for resources
    public final static String RESOURCE_ROOT            = "/r/";  
    
    // The resource file with a name identifier
    public final static String[] LANGUAGE_FILES =
        {"english.txt", "french.txt", "german.txt", "italian.txt", "spanish.txt"};
    
    // Images in PNG format
    public final static String TREE_IMAGE               = RESOURCE_ROOT + "tree.png";
    /**
     * Each path is RESOURCE_ROOT followed by a file name, so this one is "/r/streetlamp.png";
     * changing RESOURCE_ROOT moves every path built from it.
     */
    public final static String STREETLAMP_IMAGE         = RESOURCE_ROOT + "streetlamp.png";
    public final static String EXPLOSION_IMAGE          = RESOURCE_ROOT + "explosion.png";
    public final static String INNOCENT_IMAGE           = RESOURCE_ROOT + "innocent.png";
    public final static String TERRORIST1_IMAGE         = RESOURCE_ROOT + "terrorist1.png";
    public final static String TERRORIST2_IMAGE         = RESOURCE_ROOT + "terrorist2.png";
    public final static String TERRORIST3_IMAGE         = RESOURCE_ROOT + "terrorist3.png";
    public final static String ENEMY_FIRE_IMAGE         = RESOURCE_ROOT + "enemyfire.png";
    public final static String SPARK_TEXTURE_IMAGE      = RESOURCE_ROOT + "sparkTexture.png";
    public final static String PWRUP_BULLETS_IMAGE      = RESOURCE_ROOT + "pwrupBullets.png";
    public final static String PWRUP_BULLETPROOF_VEST_IMAGE = 
        RESOURCE_ROOT + "pwrupBulletProofVest.png";
    public final static String PWRUP_BOOM_IMAGE         = RESOURCE_ROOT + "pwrupBoom.png";
    public final static String PWRUP_LIFE_IMAGE         = RESOURCE_ROOT + "pwrupLife.png";
    public final static String MENU_IMAGE               = RESOURCE_ROOT + "menuImage.png";
    public final static String LOGO_IMAGE               = RESOURCE_ROOT + "logo.png";
    public final static String BULLET_HOLE_IMAGE        = RESOURCE_ROOT + "bullethole.png";
    public final static String SCOPE_IMAGE              = RESOURCE_ROOT + "scope.png";
    public final static String SILL_IMAGE               = RESOURCE_ROOT + "sill.png";
    public final static String WALL_IMAGE               = RESOURCE_ROOT + "wall.png";
    public final static String DISPLAY_IMAGE            = RESOURCE_ROOT + "display.png";
    public final static String BULLETS_IMAGE            = RESOURCE_ROOT + "bullets.png";
    public final static String MAGAZINE_IMAGE           = RESOURCE_ROOT + "magazine.png";
    public final static String CURSOR_IMAGE             = RESOURCE_ROOT + "cursor.png";
    public final static String IMPACT_ZONES_IMAGE       = RESOURCE_ROOT + "impactZones.png";
    public final static String UP_BANNER_IMAGE          = RESOURCE_ROOT + "upBanner.png";

    // Font definitions
    public final static String SMALL_FONT   = RESOURCE_ROOT + "smallfont_withoutstroke4d.nfont";    
    public final static String      SNIPER_FONT        = RESOURCE_ROOT + "Sniper-Ops-Font.nfont";
    public final static String BADGE_IMAGE              = RESOURCE_ROOT + "badge.png";

    // Images in PNG format
    public final static String BULLET_BAR_IMAGE         = RESOURCE_ROOT + "bulletBar.png";
    public final static String EMPTY_BAR_IMAGE          = RESOURCE_ROOT + "emptyBar.png";
    public final static String MAP_IMAGE                = RESOURCE_ROOT + "map.png";
    public final static String      COP_IMAGE          = RESOURCE_ROOT + "cop.png";
    public final static String      TANK_IMAGE         = RESOURCE_ROOT + "tank.png";
    public final static String CLIPBOARD_IMAGE          = RESOURCE_ROOT + "clipboard.png";
    /**
     * The constant name and the file name are spelled differently; the string has to match the
     * packaged file, not the constant.
     */
    public final static String CEMETERY_IMAGE           = RESOURCE_ROOT + "cementery.png";
    public final static String MESSAGE_FRAME_IMAGE      = RESOURCE_ROOT + "messageFrame.png";
    public final static String MENU_CURSOR_IMAGE        = RESOURCE_ROOT + "menuCursor.png";
    public final static String PWRUP_FRAME_IMAGE        = RESOURCE_ROOT + "pwrupFrame.png";
    public final static String ICON_BULLETS_IMAGE       = RESOURCE_ROOT + "iconBullets.png";
    public final static String ICON_BULLETPROOF_VEST_IMAGE = 
        RESOURCE_ROOT + "iconBulletProofVest.png";
    public final static String ICON_BACK_IMAGE = 
        RESOURCE_ROOT + "iconBack.png";
    public final static String ICON_ACCEPT_IMAGE = 
        RESOURCE_ROOT + "iconAccept.png";
    public final static String TITLE_IMAGE = 
        RESOURCE_ROOT + "title.png";
    /**
     * Unlike its neighbours this ends in no file extension, so it is a path prefix and not a
     * complete file name.
     */
    public final static String FLAG_PREFIX = 
        RESOURCE_ROOT + "flag";
    public final static String WINDOW_CORNER_IMAGE = 
        RESOURCE_ROOT + "windowcorner.png";
    public final static String SKIP_IMAGE = RESOURCE_ROOT + "skip.png";
    public final static String GRADES_IMAGE = RESOURCE_ROOT + "grades.png";
    public final static String HELICOPTER_IMAGE = RESOURCE_ROOT + "helicopter.png";
    public final static String SNIPER_FACE_IMAGE = RESOURCE_ROOT + "sniperFace.png";
    public final static String BLADES_IMAGE = RESOURCE_ROOT + "blades.png";
    public final static String BUILDINGS_IMAGE = RESOURCE_ROOT + "buildings.png";
    public final static String SUN_IMAGE = RESOURCE_ROOT + "sun.png";
    public final static String VISOR_IMAGE = RESOURCE_ROOT + "visor.png";
    public final static String SPECIAL_BULLET_HEAD_IMAGE = RESOURCE_ROOT + "specialBulletHead.png";
    public final static String HUMAN_BODY_IMAGE = RESOURCE_ROOT + "humanBody.png";
    /**
     * Like FLAG_PREFIX, this is a prefix without an extension rather than a loadable file name.
     */
    public final static String BLUEPRINT_PREFIX = RESOURCE_ROOT + "blueprint";
    public final static String MARK0_IMAGE = RESOURCE_ROOT + "mark0.png";
    public final static String MARK1_IMAGE = RESOURCE_ROOT + "mark1.png";
    public final static String DISTRICT_LOCKED_IMAGE = RESOURCE_ROOT + "districtLocked.png";    
    public final static String DISTRICT_UNLOCKED_IMAGE = RESOURCE_ROOT + "districtUnlocked.png";
    public final static String LOGO_ZED_IMAGE = RESOURCE_ROOT + "logoZed.png";
    
    /**
     * Mesh paths use the same root with an m3g ending; none of the methods in this class refers to
     * these constants.
     */
    public final static String ROADSIGNAL_MESH          = RESOURCE_ROOT + "mesh_roadsignal.m3g";
    public final static String SKYBOX_MESH         = RESOURCE_ROOT + "mesh_skybox.m3g";
    public final static String TANK_MESH         = RESOURCE_ROOT + "mesh_tank.m3g";
    public final static String HUMMER_MESH         = RESOURCE_ROOT + "mesh_hummer.m3g";
    public final static String ROBOT_MESH         = RESOURCE_ROOT + "mesh_robot.m3g";
    public final static String HOVERCRAFT_MESH         = RESOURCE_ROOT + "mesh_hovercraft2.m3g";
    public final static String BUS_MESH         = RESOURCE_ROOT + "mesh_bus.m3g";
    public final static String BUILDING_A_MESH         = RESOURCE_ROOT + "mesh_buildingA.m3g";
    public final static String BUILDING_B_MESH         = RESOURCE_ROOT + "mesh_buildingB.m3g";
    public final static String BUILDING_C_MESH         = RESOURCE_ROOT + "mesh_buildingC.m3g";
    public final static String BUILDING_D_MESH         = RESOURCE_ROOT + "mesh_buildingD.m3g";
    public final static String BUILDING_E_MESH         = RESOURCE_ROOT + "mesh_buildingE.m3g";
    public final static String PARK_MESH                = RESOURCE_ROOT + "mesh_park.m3g";
    public final static String ZEBRA_MESH             = RESOURCE_ROOT + "mesh_zebra.m3g";

    /**
     * Five titles in the same order as LANGUAGE_FILES, so index k gives the title written in the
     * language of the file at index k.
     */
    public final static String[] LANGUAGE_TITLES = 
        {"CHOOSE YOUR LANGUAGE", "CHOISIR VOTRE LANGUE", 
            "W\u00c4HLEN SIE IHRE SPRACHE",
            "SCEGLIERE LA SUA LINGUA", "SELECCIONA TU IDIOMA"};
    
    // Instance variables definitions    
    private static Resources instance;	
    
    /*
     *  Return an instance of this class in order to have 
     *  Singleton pattern.
     */
    public static final Resources getInstance()
    {
        // The first call creates the instance and later calls return the same one; the class
        // declares no instance fields, so the object carries no state.
        if (instance == null)
            instance = new Resources();
        
        return instance;    
    }
    
    /**
     *  Finds every ocurrence of search from text, and replaces
     *  it by replaceWith.
     * 
     *  @param      text            The text to be replaced.
     *  @param      search          The String to search for.
     *  @param      replaceWith     The String to put in place of
     *                              search.
     *  @return     A String with every ocurrence of search replaced.
     */
    public static String replaceAll(String text, String search, String replaceWith)
    {
        // A null text or search throws before any work is done; an empty text has nothing to
        // replace.
        if (text.length() == 0)
            return text;

            // An empty search must be rejected: indexOf("") returns 0 and substring(0) leaves the
            // text unchanged, so the loop below would never end.
            if (search.length() == 0)
            return text;

        StringBuffer output = new StringBuffer();

        int index = text.indexOf(search);

        int slen = search.length();

        // Each pass copies the part before the match plus the replacement, then cuts the text
        // after the match. Example: "a-b-c", "-", "+" appends "a+", leaves "b-c", appends "b+",
        // leaves "c", and the final append gives "a+b+c".
        while (index != -1)
        {                    
            // Because slen equals search.length(), the end index reduces to index, so exactly the
            // prefix before the match is copied.
            if (index != 0)
                output.append(text.substring(0, index - slen + search.length()) + replaceWith);
            else
                output.append(replaceWith);

            // Searching only the text after the match means matches never overlap: "aaa" with "aa"
            // replaced by "X" gives "Xa".
            text = text.substring( index + slen);                
            
            index = text.indexOf(search);
        }

        // Appends whatever follows the last match, or the whole text when search never occurs.
        output.append(text);

        return output.toString();
    }
    
    public final byte[] loadResource(String path)
    {
        // Tries the path exactly as given first, then the same path with a leading slash.
        String[] choices = new String[] {path, "/" + path};
        byte[] data = null;
        
        for (int k = 0; k < choices.length; k++)
        {
            // An empty file yields an empty array, not null, and still counts as found, so the
            // second choice is tried only when reading the first fails.
            if ((data = readResource(choices[k])) != null)
                return data;
        }
        
        // Reached only when neither form of the path could be read.
        return null;
    }
    
    /**
     * Reads the whole resource into a byte array; any exception while opening or reading, such as
     * a missing resource, makes it return null.
     */
    private final byte[] readResource(String path)
    {
        try
        {
            // The file handle
		    DataInputStream in = 
                new DataInputStream(this.getClass().getResourceAsStream(path));		
            
            // We read the input from our file in chunks of 100 bytes and place
            // them in a buffer
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The chunk size only affects how many reads are made, not the bytes returned.
            byte[] buffer = new byte[100];
            
            // Return the next chunk in our buffer
            int count = in.read(buffer);

            // The first read happens before the loop; each pass writes the bytes just read and
            // reads the next chunk, and -1 (end of stream) ends it. A read of 0 bytes writes
            // nothing and the loop reads again.
            do
            {
                if (count != -1)
                {
                    bos.write(buffer, 0, count);
                    count = in.read(buffer);
                }
                else
                    break;

            } while(true);
            
            // On the normal path the stream is closed before the collected bytes are returned.
            in.close();
            // The resulting content is now in the array of bytes
            return bos.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
    }
	
    public final static Image loadImage(String fileName)
    {
        Image image = null;
        try
        {
	        // Image.createImage throws when the resource is missing or cannot be decoded; that
	        // case is turned into a null result.
	        image = Image.createImage(fileName);
	    }
	    catch(Exception e)
	    {
            image = null;
	    }
	    return image;
    }
    
    public final static Image2D loadImage2D(String fileName)
    {
        Image2D atlas = null;
        Object[] objects;
        
        try
        {
            // Loader.load returns every root object in the file, and only the first is kept.
            objects = Loader.load(fileName);
            // A first object that is not an Image2D throws ClassCastException and an empty result
            // throws an index exception; both are caught and give null.
            atlas = (Image2D)objects[0];
	    }
	    catch(Exception e)
	    {
	        atlas = null;
	    }
	    return atlas;
    }
	
    /** 
     *  This method doesn't use image as a parameter.
     */
    public final static Image2D[] splitImageFile(String imageName, int bpp, 
        int frameWidth, int frameHeight)
    {
        Image2D[] pieces = null;
        Image source = null;
        
        try
        {
            // Any failure here, such as a missing file, leaves pieces null, and null is returned.
            source = Image.createImage(imageName);

            // We take the width and height of the image.
		    int imgWidth  = source.getWidth();
		    int imgHeight = source.getHeight();
        
            // Integer division drops partial frames. Example: a 100x40 image with 32x20 frames
            // gives 3 columns and 2 rows, 6 pieces, and the rightmost 4 pixel columns are never
            // read. A frame size of 0 throws ArithmeticException, which is caught, so null is
            // returned.
            int columns = imgWidth / frameWidth;
            int rows    = imgHeight / frameHeight;
                           
            int index;
            
            // Initialization of the array that will hold the clips
            pieces = new Image2D[rows * columns]; 
	                    
            // We define the array that will represent the RGB data each time we get the
		    // RGB from and to the source image
		    int[] rgb = new int[frameWidth * frameHeight];
            
		    // Allocates an image of one frame's size; it is not used afterwards
		    Image.createImage(frameWidth, frameHeight);
                            		    
		    // Loop through the original image and slice it into the number of parts
		    // defined above
		    for (int j = 0; j < rows; j++)
		    {
                // Rows are walked top to bottom and columns left to right, so frames come out in
                // reading order.
                int y = j * frameHeight;

			    for (int k = 0; k < columns; k++)
			    {				
		            // The same rgb buffer is refilled for every frame, with a scan length of
		            // frameWidth so each frame row is packed tightly.
		            int x = k * frameWidth;
				    
				    // Get the RGB data
		            source.getRGB(rgb, 0, frameWidth, x, y, frameWidth, frameHeight);
			        				    									
                    // We calculate the index of the frame within the pieces array
				    index = k + j * columns;
				    
				    // Create the sprite from the current piece of the image
					pieces[index] = new Image2D(Image2D.RGBA, 
					    Image.createRGBImage(rgb, frameWidth, frameHeight, true)); // Use alpha
			    }
		    }
        }
        catch (Exception ex)
        {
        }
        
        // An exception raised after the array is allocated leaves later slots null, and that
        // partly filled array is returned.
        return pieces;
    }
        
	/** 
     *  This method doesn't use image given its file name.
     */
    public final static Image2D[] splitImage(Image img, int bpp, int frameWidth, int frameHeight)
    {
        // Same slicing as splitImageFile, but from an image the caller already holds; a null img
        // throws inside the try, so null is returned.
        Image2D[] pieces = null;
        
        try
        {
            // We take the width and height of the image.
		    int imgWidth  = img.getWidth();
		    int imgHeight = img.getHeight();
        
            // As in splitImageFile, partial frames on the right and bottom edges are dropped, and
            // the index k + j * columns stores frames row by row, e.g. column 1 of row 1 with 3
            // columns lands at 4.
            int columns = imgWidth / frameWidth;
            int rows    = imgHeight / frameHeight;
                           
            int index;
            
            // Initialization of the array that will hold the clips
            pieces = new Image2D[rows * columns]; 
	                    
            // We define the array that will represent the RGB data each time we get the
		    // RGB from and to the source image
		    int[] rgb = new int[frameWidth * frameHeight];
            
		    // Allocates an image of one frame's size; it is not used afterwards
		    Image.createImage(frameWidth, frameHeight);
                            		    
		    // Loop through the original image and slice it into the number of parts
		    // defined above
		    for (int j = 0; j < rows; j++)
		    {
                int y = j * frameHeight;

			    for (int k = 0; k < columns; k++)
			    {				
		            int x = k * frameWidth;
				    
				    // Get the RGB data
		            img.getRGB(rgb, 0, frameWidth, x, y, frameWidth, frameHeight);
			        				    									
                    // We calculate the index of the frame within the pieces array
				    index = k + j * columns;
				    
				    // Create the sprite from the current piece of the image
					pieces[index] = new Image2D(Image2D.RGBA,
					    Image.createRGBImage(rgb, frameWidth, frameHeight, true)); // Use alpha
			    }
		    }
        }
        catch (Exception ex)
        {
        }
        
        return pieces;
    }
    
    /**
     * Shared by every caller; each successful loadTextLines replaces the previous contents.
     */
    public static String[] lines;
    
    public static boolean loadTextLines(String filename)
    {
        // Cleared first, so if loading throws, getLine returns null instead of lines from the
        // earlier file.
        lines = null;
        
        // The file must exist: loadResource returns null when it is not found, and constructing a
        // String from null throws. The bytes are decoded with the platform's default encoding.
        String text = new String(getInstance().loadResource(filename));
        
        // The token count sizes the array, so each newline-separated line becomes one entry.
        TokenReader tokenizer = new TokenReader(text, '\n');
        
        lines = new String[tokenizer.tokenCount];
        
        for(int k = 0; k < lines.length; k++)
        {
            lines[k] = tokenizer.nextToken();
            
            // Stripping a trailing carriage return makes files with CRLF line endings give the
            // same lines as files with LF endings.
            if(lines[k].endsWith("\r"))
                lines[k] = lines[k].substring(0, lines[k].length() - 1);
        }
        
        return true;
    }
    
    /**
     * Returns the line at idx from the last loaded file; idx is zero-based.
     */
    final public static String getLine(int idx)
    {
        // Negative indexes return null, but an index at or past lines.length throws
        // ArrayIndexOutOfBoundsException.
        if (idx < 0)
            return null;
        
        // Before any file is loaded, or after a load that threw, lines is null and the method
        // returns null.
        if (lines != null)
            return lines[idx];
            
        return null;
    }
}
