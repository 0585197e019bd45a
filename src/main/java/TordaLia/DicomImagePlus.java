/*
 * Builds and queries ImageJ image stacks whose per-slice metadata is held as one text property
 * under the key "Info". Opening files or adding images appends a section for each new slice: a
 * slice-number marker, the file path, ImageJ file info and the image's own header text. The
 * search, sort and grouping methods all read tag values back out of that string by slice number.
 * Every lookup goes through getTagformInfoString, which keeps recent results in an instance
 * buffer. Methods that build stacks number the markers by 1-based stack position, so marker
 * numbers and slice numbers must stay in step.
 */
package TordaLia;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.Opener;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

public class DicomImagePlus extends ImagePlus {
	
	//All compatible and usable DICOM tags for this programm vesion
	public String TRASYNUID = "Transfer Syntax UID:";
	/**
	 * Each tag is searched as a plain substring inside one slice's section, and its value runs to
	 * the next line break, so a tag must match the header text exactly, colon included.
	 */
	public String IMATYP = "Image Type:";
	public String SOPCLAUID = "SOP Class UID:";
	public String SOPINSUID = "SOP Instance UID:";
	public String STUDAT = "Study Date:";
	public String SERDAT = "Series Date:";
	public String ACQDAT = "Acquisition Date:";
	public String STUTIM = "Study Time:";
	public String SERTIM = "Series Time:";
	public String ACQTIM = "Acquisition Time:";
	public String ACCNUM = "Accession Number:";
	public String MOD = "Modality:";
	public String MAN = "Manufacturer:";
	public String INSNAM = "Institution Name:";
	public String REFPHYNAM = "Referring Physician's Name:";
	public String STUDES = "Study Description:"; 
	public String MANMODNAM = "Manufacturer's Model Name:";
	public String PATNAM = "Patient's Name:";
	public String PATID = "Patient ID:";
	public String PATBIRDAT = "Patient's Birth Date:";
	public String PATSEX = "Patient's Sex:";
	public String PATAGE = "Patient's Age:";
	public String SLITHI = "Slice Thickness:";
	public String STUINSUID = "Study Instance UID:";
	public String SERINSUID = "Series Instance UID:";
	public String STUID = "Study ID:";
	public String SERNUM = "Series Number:";
	public String ACQNUM = "Acquisition Number:";
	public String IMANUM = "Image Number:";
	public String PATORI = "Patient Orientation:";
	public String IMPPOSPAT = "Image Position (Patient):";
	public String IMPORIPAT = "Image Orientation (Patient):";
	public String FRAOFREFUID = "Frame of Reference UID:";
	public String POSREFIND = "Position Reference Indicator:";
	public String SLILOC = "Slice Location:";
	public String SAMPERPIX = "Samples per Pixel:";
	public String PHOINT = "Photometric Interpretation:";
	public String ROW = "Rows:";
	public String COL = "Columns:";
	public String PIXSPA = "Pixel Spacing:";
	public String BITALL = "Bits Allocated:";
	public String BITSTO = "Bits Stored:";
	public String HIGBIT = "High Bit:";
	public String PIXREP = "Pixel Representation:";
	public String SMAIMAPIXVAL = "Smallest Image Pixel Value:";
	public String LARIMAPIXVAL = "Largest Image Pixel Value:";
	public String WINCEN = "Window Center:";
	public String WINWID = "Window Width:";
	
	//all used internal Infostring-Tags
	public String NOINFO = "no information avaible";
        /**
         * Property key under which the whole metadata string is stored on images and stacks; being
         * static, it is also reachable from the static getDicomImagePlusbyStackRef.
         */
        public static String IMPPROPERTYINFO= "Info";
	/**
	 * Opens each slice's section and is followed directly by the slice number, e.g.
	 * "ImageJDicomSliceStackNo:3"; a section ends where the next marker begins.
	 */
	public String DICOMSLICEINFOTAG = "ImageJDicomSliceStackNo:";
	public String DICOMFILEINFOTAG = "ImageJDicomFileInfo:";
	public String IMAGEJFILEINFOTAG = "ImageJFileInfo:";
	/**
	 * A tag's value ends here; sections are written with "\n\r", so the "\r" begins the following
	 * text and is removed by trimming.
	 */
	public String ENDDELIM = "\n";
	/**
	 * A Java literal for a single backslash, the DICOM separator between the values of a
	 * multi-valued tag such as Pixel Spacing.
	 */
	public String TAGPARADELIM = "\\";
	/**
	 * Characters that the ALLNUMS wildcard accepts in compareStringTagValue: digits, signs,
	 * decimal point, comma and exponent letters.
	 */
	public String ALLNUMBERS = "0123456789+-.,Ee";
	/**
	 * The values of these tags, read from a slice's own section, form that slice's label in
	 * createStackSliceTitle.
	 */
	public String[] TAGSUSEDFORSLICETITLES = {SERNUM, IMPPOSPAT, SLITHI};
	public String[] TAGSUSEDFORIMPTITLE = {PATNAM, ACQDAT};

	
	/**
	 * Concatenates " <tag><value>" for each title tag, read from slice 1 only; a tag missing there
	 * adds the tag text with an empty value, because a failed lookup returns "".
	 */
	public String createImagePlusTitle(String info){

		String title = "";
		for (int i=0; i<TAGSUSEDFORIMPTITLE.length; i++){
			title += " " + TAGSUSEDFORIMPTITLE[i] + getStackSliceInfoTag(info, 1, TAGSUSEDFORIMPTITLE[i]);
		}
		return title;
	}
	
	/**
	 * Same pattern for any slice, with a leading space; addImagetoStack calls it only after the
	 * slice's section has been appended to info.
	 */
	public String createStackSliceTitle(String info, int slice){

		String title = "";
		for (int i=0; i<TAGSUSEDFORSLICETITLES.length; i++){
			title += " " + TAGSUSEDFORSLICETITLES[i] + getStackSliceInfoTag(info, slice, TAGSUSEDFORSLICETITLES[i]);
		}
		return title;
	}
	
	
	/**
	 * Wildcards in the key of compareStringTagValue: '?' matches any one character, '*' matches
	 * the rest of the value, and the section sign matches one character from ALLNUMBERS.
	 */
	public char ALLCHARS = '?';
        public String ALLCHARSSTRING = String.valueOf(ALLCHARS);
	public char ALLENDS = '*';
        public String ALLENDSSTRING = String.valueOf(ALLENDS);
	public char ALLNUMS ='\u00A7';
        public String ALLNUMSSTRING = String.valueOf(ALLNUMS);
	
	
	
	public DicomImagePlus(){
		super();
	}
	
	public DicomImagePlus(String url){
		super(url);
	}
	
	//creates the stack at once from the given files
	public DicomImagePlus(File[] file){
		// openFiles builds a separate DicomImagePlus; this object then takes its info string,
		// calibration and the same ImageStack object, so the two share pixels.
		ImagePlus impl = openFiles(file);
		String propinfo = getInfoString(impl);
                this.setProperty(IMPPROPERTYINFO,propinfo);
		this.copyScale(impl);
		this.setStack( createImagePlusTitle(propinfo),impl.getStack());
	}
	
	/**
	 * Wraps one ImagePlus as a one-slice DicomImagePlus, overwriting the input's Info property
	 * with the file-info prefix plus its old text, which becomes slice 1's section. Because dimp
	 * is typed DicomImagePlus and null, addImagetoStack starts a new stack.
	 */
	public DicomImagePlus getDicomImagePlus(ImagePlus imp){
		
		DicomImagePlus dimp = null;
		
		String fileinfo = NOINFO;
		if(imp.getOriginalFileInfo()!=null)
			fileinfo =imp.getOriginalFileInfo().toString();
		String propinfo = getInfoString(imp);
		String dimpinfo = DICOMFILEINFOTAG + fileinfo + ENDDELIM+"\r" +propinfo;
		imp.setProperty(IMPPROPERTYINFO,dimpinfo);
		dimp = addImagetoStack(dimp, imp);
		dimp.setTitle(createImagePlusTitle(getInfoString(dimp)));
		return dimp;
		
	}
	
	/**Opens an array of File objects as one image stack.
	 */
	public ImagePlus openDicomFiles(File[] file){
		return openFiles(file);
	}
	
	public ImagePlus openDicomFiles(File[] file,int[] fileindex){
		return openFiles(file, fileindex);
	}
	
	/**
	 * An identity index 0..n-1, so the files are opened in array order.
	 */
	public DicomImagePlus openFiles(File[] file){
                int[] fileindex= new int[file.length];
                for(int i=0; i<file.length;i++){
                    fileindex[i]= i;
                }
                return openFiles(file, fileindex);
	}
        
        
        /**
         * Opens file[fileindex[i]] in index order, each becoming the next slice; a repeated index
         * loads that file again. Unreadable files show an error dialog and are skipped, so stack
         * positions count only opened files. The result is null if no file opened.
         */
        public DicomImagePlus openFiles(File[] file,int[] fileindex){
		DicomImagePlus impstack = null;
		for (int i=0; i<fileindex.length;i++){
			Opener op = new Opener();
			ImagePlus imp = op.openImage(file[fileindex[i]].getPath());
			if (imp == null) {
				IJ.error("Detected unusable Image!" + file[fileindex[i]].getPath());
			}else{
				// The placeholder keeps the next line from joining the text "null" into the info.
				if(imp.getProperty(IMPPROPERTYINFO)==null)
					imp.setProperty(IMPPROPERTYINFO,NOINFO+ENDDELIM+"\r" );
				// Puts the path under DICOMFILEINFOTAG before the image's own header text;
				// addImagetoStack stores this whole text inside the slice's section.
				imp.setProperty(IMPPROPERTYINFO,DICOMFILEINFOTAG +file[fileindex[i]].toString()+ENDDELIM+"\r" + getInfoString(imp));
				// impstack is typed DicomImagePlus, so this picks the overload that appends to
				// impstack's own stack (creating it when null) and, after the first call, returns
				// the same object.
				impstack = addImagetoStack(impstack, imp);
			}
		}
		if(impstack!=null)
			impstack.setTitle(createImagePlusTitle(getInfoString(impstack)));
		return impstack;		
	}
        
        /**
         * Builds the same kind of info text as openFiles without keeping any pixels; the markers
         * are 0-based positions in file, unlike the 1-based stack positions openFiles writes, and
         * skipped files leave gaps.
         */
        public String analyseFilestoInfoPropertyString(File[] file){
		String infoproperty = "";
		for (int i=0; i<file.length;i++){
			Opener op = new Opener();
			ImagePlus imp = op.openImage(file[i].getPath());
			if (imp == null) {
				IJ.error("Detected unusable Image!" + file[i].getPath());
			}else{
                                String propinfo = getInfoString(imp);
				imp.setProperty(IMPPROPERTYINFO,DICOMFILEINFOTAG +file[i].toString()+ENDDELIM+"\r" +propinfo);
				infoproperty = addInfoPropertyString(infoproperty, imp, i);
			}
		}
                return infoproperty;
	}
        
        // always returns a pointer to a NEW DicomImagePlus Object, but DOES NOT copy resource objects (ImageStack)
        public static DicomImagePlus getDicomImagePlusbyStackRef(ImagePlus orgdimp){
            
		// Calibration and title are copied; the Info string is handed over as the same reference,
		// and the slices or pixels of the shared ImageStack are seen by both objects.
		DicomImagePlus newdimp = new DicomImagePlus();
                
		newdimp.copyScale(orgdimp);
		newdimp.setTitle(orgdimp.getTitle());
		newdimp.setStack(orgdimp.getTitle(), orgdimp.getStack());
                // If orgdimp has no Info property, the new object has none either, and
                // getInfoString then returns null.
                if(orgdimp.getProperty(IMPPROPERTYINFO)!= null)
                    newdimp.setProperty(IMPPROPERTYINFO, orgdimp.getProperty(IMPPROPERTYINFO));
		return newdimp;
            
        }
        
        
        //creates a new ImagePlus with a new ImageStack from the same Pixel objects in the same order of the slice numbers the search funktions from this method return
	public DicomImagePlus getDicomImagePlusbySlicesRef(int[] slices){
            return getDicomImagePlusbySlicesRef(this, slices);
        }

	/**
	 * slices are 1-based positions in orgdimp, in the wanted order. Pixel arrays and labels are
	 * taken from the original stack, so a repeated position yields slices sharing one array. Each
	 * new section holds the original section's text after its marker, trimmed. Example: slices
	 * {5,2} give new slice 1 with old 5's tags and new slice 2 with old 2's; a position with no
	 * marker gets an empty section.
	 */
	public DicomImagePlus getDicomImagePlusbySlicesRef(ImagePlus orgdimp, int[] slices){
		DicomImagePlus newdimp = new DicomImagePlus();
		ImageStack is = new ImageStack(orgdimp.getWidth(),orgdimp. getHeight());
		String orginfo = getInfoString(orgdimp);
		String info="";
		for (int i=0; i<slices.length; i++){
			is.addSlice(orgdimp.getStack().getSliceLabel(slices[i]),orgdimp.getStack().getPixels(slices[i])); 
			// Slices are renumbered by their new stack position, starting at 1.
			info += ENDDELIM +"\r" +DICOMSLICEINFOTAG + (i+1) + ENDDELIM +"\r" +newdimp.getStackSliceInfo(orginfo, slices[i]).trim() + ENDDELIM +"\r" ; 
		}
		
		newdimp.setStack(orgdimp.getTitle(),is);
		newdimp.copyScale(orgdimp);
		newdimp.setTitle(orgdimp.getTitle());
		newdimp.setProperty(IMPPROPERTYINFO, info);
		
		return newdimp;
	}
	
	/**Adds imp as a new slice to a new DicomImagePlus that shares the stack of imporg.
	 * Any image size and color mode will matched to the mode of the image stack.
	 * @param imporg
	 * @param imp
	 * @return the DicomImagePlus holding the stack
	 */
	public DicomImagePlus addImagetoStack(ImagePlus imporg, ImagePlus imp){
		
                // Chosen when imporg's static type is ImagePlus. The slice lands in imporg's
                // shared stack, while the updated info string is set on the new wrapper that is
                // returned.
                return addImagetoStack(getDicomImagePlusbyStackRef(imporg), imp);
		
	}
	/**Adds imp as a new slice to the stack of imporg.
	 * Any image size and color mode will matched to the mode of the image stack. The image size will be matched to the resolution of 
	 * the stack.
	 * creates a new stack and DicomImagePlus, if imporg is null
	 * @param imporg
	 * @param imp
	 * @return the DicomImagePlus holding the stack
	 */
	public DicomImagePlus addImagetoStack(DicomImagePlus imporg, ImagePlus imp){
		// info starts as the stack's existing text; the new section is appended and the whole
		// string replaces the Info property at the end.
		String info = "";
		String resizedorgdim= "";
		int width = imp.getWidth();
		int height = imp.getHeight();
		ImageStack is = null;
		
        	// With no stack, a new one sized to imp is started, so the first slice needs no
        	// conversion or resizing.
        	if (imporg == null){
			is = new ImageStack(width,height);
			info = "";
		}else{
			is = imporg.getStack();
			info = getInfoString(imporg);
		}
                        
		ImageProcessor ip = imp.getProcessor();
		// ImageJ's description of imp, stored under IMAGEJFILEINFOTAG; this is separate from the
		// path prefix that openFiles puts into the Info text.
		String fileinfo = imp.getFileInfo().toString();
		
		if (imporg != null && imporg.getStackSize()>0 ){
			
			// Converts to the stack's processor class: short without scaling, byte with scaling,
			// float, or RGB.
			if (!ip.getClass().equals(imporg.getProcessor().getClass())){
				IJ.error("All open images must be the same color model. Changing color model");
				if (imporg.getProcessor().getClass().equals(ShortProcessor.class)){
					ip = imp.getProcessor().convertToShort(false);
				}
	
				if (imporg.getProcessor().getClass().equals(FloatProcessor.class)){
					ip = imp.getProcessor().convertToFloat();
				}
				
				if (imporg.getProcessor().getClass().equals(ByteProcessor.class)){
					ip = imp.getProcessor().convertToByte(true);
				}
				
				if (imporg.getProcessor().getClass().equals(ColorProcessor.class)){
					ip = imp.getProcessor().convertToRGB();
				}
			}
			
			// Compares imp's original size; on a mismatch ip is scaled to the stack size and the
			// original is recorded, e.g. "DicomImagePlus org Dim(w\h):512\256", in both the
			// section and the slice label.
			if (width!=imporg.getWidth() || height != imporg.getHeight()){

				IJ.error("All open images must be the same size. Resize image to stack width and height ");
				
				ip = ip.resize(imporg.getWidth(), imporg.getHeight());
				
				resizedorgdim = "DicomImagePlus org Dim(w\\h):" +width+TAGPARADELIM+height;
				
			}
			
		}		
		
		
		// The label is empty for now, because it is built from the section that is written only
		// after this slice exists.
		is.addSlice("",ip.getPixels());
		
		// Created after the pixels are added, so the new object starts with one slice.
		if (imporg == null){
			imporg = new DicomImagePlus();
			imporg.setStack(" ",is);
		}
		
		String propinfo = getInfoString(imp);
			
		// After the add, the stack size is the new slice's 1-based position; a stack of 3 gets
		// slice 4, and both the marker and the label use 4.
		int slice = imporg.getStackSize();
		info += ENDDELIM +"\r" +DICOMSLICEINFOTAG + imporg.getStackSize() + ENDDELIM +"\r"+IMAGEJFILEINFOTAG +fileinfo +ENDDELIM +"\r" +resizedorgdim + ENDDELIM +"\r" +propinfo + ENDDELIM +"\r" ;
		// createStackSliceTitle reads the tags just appended for this slice.
		is.setSliceLabel(createStackSliceTitle(info, slice)+resizedorgdim,slice);
		
		imporg.setProperty(IMPPROPERTYINFO,info);
		
		return imporg;
	}
        
        
        /**
         * Appends one section for imp, numbered fileindex, and returns the longer string. An image
         * with more than one slice is refused with an error dialog, and the input is returned
         * unchanged. Unlike addImagetoStack, no line for an original size is written.
         */
        public String addInfoPropertyString(String infopropertystring, ImagePlus imp,int fileindex){
            String info = infopropertystring;

            if (imp.getStackSize()>1 ){

                    IJ.error("None of the open images can be a stack.");
                    return infopropertystring;

            }
            
            String fileinfo = imp.getFileInfo().toString();
            if (fileinfo == null){
                fileinfo = NOINFO;
            }

            String propinfo = getInfoString(imp);
            info += ENDDELIM +"\r" +DICOMSLICEINFOTAG + fileindex+ ENDDELIM +"\r"+IMAGEJFILEINFOTAG +fileinfo +ENDDELIM +"\r" + propinfo + ENDDELIM +"\r" ;

            return info;
	}
        
        
        /**
         * Declared before searchindexbuffer so that the vector's initial capacity uses it.
         */
        protected int searchindexbuffersize = 500;
        /**
         * Entries are String[4] {info, tag, enddelim, result}, newest first.
         */
        protected java.util.Vector searchindexbuffer = new java.util.Vector(searchindexbuffersize);
        
        /**
         * A smaller limit takes effect at the next insertion, which trims the buffer down to it.
         */
        public void setSearchIndexBufferSize(int searchindexbuffersize ){
            this.searchindexbuffersize = searchindexbuffersize;
        } 
        
        /**
         * Drops every entry, along with the references to the full info strings they hold.
         */
        public void clearSearchIndexBuffer( ){
            this.searchindexbuffer.clear();
        } 
        /**
         * Returns the trimmed text from the first occurrence of tag up to the next enddelim after
         * it, or to the end of info when none follows. A missing tag gives "" and is not cached.
         * Example: info "Rows: 512\nColumns: 256", tag "Rows:", enddelim "\n" gives "512".
         */
        public String getTagformInfoString(String info, String tag, String enddelim){

            // A linear scan that compares full strings; a hit returns the stored result without
            // searching info.
            if(searchindexbuffer.size()>0)
                    for(int i=0 ;i<searchindexbuffer.size(); i++){
                        String[] elems = (String[]) searchindexbuffer.get(i);

                        if ( elems[0].equals(info) && elems[1].equals(tag) && elems[2].equals(enddelim)){
                                return  elems[3];
                            }
                    }


            int i = info.indexOf(tag);
            int taglen = tag.length();
            int infolen = info.length();
            // The end search starts after the whole tag, so an enddelim inside the tag itself is
            // not found.
            int endelimpos = info.indexOf(enddelim,i+taglen);

            if ( i == -1){
                return "";
            }

             if (endelimpos == -1)
                    endelimpos  = infolen;

             String result = (info.substring(i+taglen,endelimpos)).trim();

                         String elems[] = {info,tag,enddelim,result};

                        // The newest entry goes in at index 0; once the limit is passed, setSize
                        // drops the oldest entries from the end.
                        this.searchindexbuffer.add(0, elems);
                        if (this.searchindexbuffer.size()>searchindexbuffersize){
                            this.searchindexbuffer.setSize(searchindexbuffersize);
                        }

             return result;
        }
        
        public java.util.Vector parseString(String tag, String separator){
            java.util.Vector tagargs = new java.util.Vector(1,1);
            
            int startsep = 0;
            int endsep = -2;
            int lastsep = tag.lastIndexOf(separator);
            // The scan loop exits only once endsep reaches the last separator, so a tag with no
            // separator (lastsep -1) is added whole as the only entry; the text after the
            // last separator is added trimmed, earlier parts untrimmed.
            while (endsep<lastsep){
            // Example with separator "\" and tag "1.5\2.0\3.0": lastsep is 7; the first pass adds
            // "1.5"; the second finds 7, adds "2.0" and, being at the last separator, adds "3.0".
            // The endsep>startsep test skips empty parts between adjacent separators. The tail
            // starts one character past the separator, so the separator is taken as one character.
            endsep =tag.indexOf(separator, startsep);
                if(endsep>startsep)
                    tagargs.add(tag.substring(startsep, endsep));
                if (endsep==lastsep){
                    tagargs.add(tag.substring(endsep+1,tag.length()).trim());
                }
            startsep=tag.indexOf(separator,endsep)+1;
            }
            return tagargs;
        }
        
        /**
         * Splits at any of the given characters; empty tokens are dropped and parts are not
         * trimmed.
         */
        public java.util.Vector parseString(String tag, char[] chardelimset){
            java.util.Vector tagargs = new java.util.Vector(1,1);
            
            java.util.StringTokenizer st = new java.util.StringTokenizer(tag, new String(chardelimset));
            while (st.hasMoreTokens())
                tagargs.add(st.nextToken());
            
            return tagargs;
        }

        
        /**
         * One slice's section: the text after "ImageJDicomSliceStackNo:<n>" up to the next marker,
         * trimmed; the last section runs to the end of info.
         */
        public String getStackSliceInfo(String info,int sliceindex){
            return getTagformInfoString(info, DICOMSLICEINFOTAG+Integer.toString(sliceindex), DICOMSLICEINFOTAG);
        }
        
        /**
         * Reads this object's own Info property.
         */
        public String getStackSliceInfo( int sliceindex){
            return getStackSliceInfo(getInfoString(),sliceindex);
        }
        
        /**
         * Searches for tag only inside the given slice's section, so a value from another slice is
         * never returned.
         */
        public String getStackSliceInfoTag(String info,int sliceindex, String tag){
            return getTagformInfoString(getStackSliceInfo(info,sliceindex), tag,ENDDELIM);
        }
        
        public String getStackSliceInfoTag( int sliceindex, String tag){
            return getTagformInfoString(getStackSliceInfo(sliceindex), tag,ENDDELIM);
        }
        
        /**
         * Replaces each part with a Double. A part that does not parse shows an error dialog and
         * stays a String, so callers that cast entries to Double get a ClassCastException. An
         * empty tag gives one entry "", which fails to parse.
         */
        public java.util.Vector getNumricTagParameter(String tag, String delim){
            java.util.Vector paras = parseString(tag,delim );
            for (int i=0;i<paras.size();i++){
                try{
                    paras.set(i, new Double(((String)paras.get(i)).trim()) );
                }catch(Exception numex){
                    IJ.error("Number parsing of " +tag+"produced Error:/n/r"+numex.getMessage());
                    System.out.println(numex.getMessage());
                }
            }

            return paras;
        }
        
        public java.util.Vector getNumricTagParameter(String tag){
            return getNumricTagParameter(tag,TAGPARADELIM);
        }
        
        public int[] getSpecialSlices(String searchtag, String searchvalue, int[] searchslices, boolean ignorecase ){
            return getSpecialSlices( getInfoString(), searchtag,  searchvalue,  searchslices,  ignorecase );
        } 
        
        /**
         * Keeps, in input order, each slice whose tag value equals searchvalue under
         * compareStringTagValue's wildcards, e.g. "A?C" keeps "ABC" and "AXC". A fresh char array
         * is passed each time because the comparison writes matched characters into it.
         */
        public int[] getSpecialSlices(String info, String searchtag, String searchvalue, int[] searchslices, boolean ignorecase ){
            int[] foundslices = new int[searchslices.length];
            int ii = 0;
            for (int i=0;i<searchslices.length;i++){
                
                if (compareStringTagValue(getStackSliceInfoTag(info,searchslices[i],searchtag), searchvalue.toCharArray(), ignorecase)==0)
                    foundslices[ii++] = searchslices[i];
            }
             // Copies the ii matches into an array of exactly that length.
             int[] foundslicestrunc = new int[ii];
             for (int i=0; i<foundslicestrunc.length;i++){
                 foundslicestrunc[i] = foundslices[i];
             }
            return foundslicestrunc;
        } 
        
        /**
         * Keeps slices whose value at searchparaindex is numerically equal to that of searchvalue,
         * e.g. "0\0\12.5" with index 2 keeps slices whose third value is 12.5, whatever their
         * other values.
         */
        public int[] getSpecialSlices(String info, String searchtag, String searchvalue,int searchparaindex, String searchdelim, int[] searchslices, boolean trystringcompare ){

            int[] foundslices = new int[searchslices.length];
            int ii = 0;
            for (int i=0;i<searchslices.length;i++){
                
                if (compareNumricTagValue(getStackSliceInfoTag(info,searchslices[i],searchtag), searchparaindex, searchdelim, searchvalue, trystringcompare)==0)
                    foundslices[ii++] = searchslices[i];
            }
             int[] foundslicestrunc = new int[ii];
             for (int i=0; i<foundslicestrunc.length;i++){
                 foundslicestrunc[i] = foundslices[i];
             }
            return foundslicestrunc;
        }
        
        
        //compares searchtag lexically with keytag; every wildcard in keytag (ALLCHARS or ALLNUMS) up to an ALLENDS
        //is matched against searchtag before comparing

        public int compareStringTagValue(String searchtag, char[] keytag, boolean ignorecase ){

                        // Every ALLCHARS and ALLNUMS wildcard is resolved; only ALLENDS ends the loop.
                        for (int i=0; i<keytag.length && i < searchtag.length();i++){
                            // At a '*' at position i, searchtag keeps its first i characters and
                            // takes keytag's rest, so everything from there on compares equal; key
                            // "CT*" against "CTXY" becomes "CT*" against "CT*", giving 0.
                            if (keytag[i] == ALLENDS){
                                searchtag =searchtag.substring(0,i) + new String(keytag).substring(i,keytag.length);
                                break;
                            } 
                            // '?' takes the search character, so that position always matches;
                            // keytag is changed in place.
                            if (keytag[i] == ALLCHARS){
                                keytag[i] = searchtag.charAt(i);
                            }

                            // The section sign takes only a character from ALLNUMBERS; otherwise
                            // it stays and makes the result non-zero, as with key "1§" against
                            // "1x".
                            if (keytag[i] == ALLNUMS && ALLNUMBERS.indexOf(searchtag.charAt(i))>=0){
                                keytag[i] = searchtag.charAt(i);
                            }
                        }
                         // Only positions present in both strings were resolved, so a value
                         // shorter than the '*' position differs in length and gives a non-zero
                         // result; the sign follows String order, which sorting relies on.
                         if (ignorecase)
                                return searchtag.compareToIgnoreCase(new String(keytag));
                                else
                                return searchtag.compareTo(new String(keytag));
        }
        
        /**
         * Parses both values at searchdelim and compares the entries at searchparaindex, giving
         * -1, 0 or 1; "-12.5\30" against "-12.5\40" gives 0 at index 0 and -1 at index 1. A
         * missing index, or an entry that stayed a String, throws inside the try.
         * Integer.MAX_VALUE comes back after an error dialog when there is no lexical fallback or
         * when the difference is NaN.
         */
        public int compareNumricTagValue(String searchtag,int searchparaindex, String searchdelim, String keytag, boolean trystringcompare){
            java.util.Vector searchpara = getNumricTagParameter(searchtag, searchdelim);
            java.util.Vector keypara = getNumricTagParameter(keytag, searchdelim);            
            try{
                double compvalue = ((Double) searchpara.get(searchparaindex)) - ((Double) keypara.get(searchparaindex));
                if(compvalue<0)
                    return -1;
                if(compvalue>0)
                    return 1;
                if(compvalue==0)
                    return 0;
            }catch (Exception e){
                IJ.error(e.getMessage());
                IJ.error("DicomImagePlus Numric Compare Error: "+e.getMessage());
                System.out.println("DicomImagePlus Numric Compare Error: "+e.getMessage());
                if (trystringcompare){
                    IJ.error("Try lexically compare!");
                    // The lexical fallback compares the parameters of both values at the same index.
                    return compareStringTagValue((String)searchpara.get(searchparaindex), ((String)keypara.get(searchparaindex)).toCharArray(), false );
                }
            }
            IJ.error("DicomImagePlus Compare Error in public int compareNumricTagValue(...)");
            return Integer.MAX_VALUE;
            
        }
        
        
	//sort the slice areal by firstslice to lastslice. A sorted area of slice-index will be returned 
	//The String contains a tag e.g.: Slice Thickness:  and is the base for the sorting
	// stringtagvalue1.compareToIgnoreCase(stringtagvalue2) is used 
	
	public int[] sortStringTagValue(int[] slices, String searchtag){
		// Defaults: case ignored, ascending order, whole array.
		return sortStringTagValue(getInfoString(), slices, searchtag, true, 1, 0, slices.length);
	}
        
        public int[] sortStringTagValue(String info, int[] slices, String searchtag){
		return sortStringTagValue(info, slices, searchtag, true, 1, 0, slices.length);
	}
        
        /**
         * Sorts array positions startslice (inclusive) to endslice (exclusive) of slices, leaving
         * the others in place. Arrays.sort on objects is stable, so equal values keep their input
         * order; direction -1 reverses the order. Raw text is compared, so "10" sorts before "9",
         * and the second value acts as a wildcard key.
         */
        public int[] sortStringTagValue(final String info,int[] slices, final String searchtag, final boolean ignorecase, final int direction, int startslice, int endslice){
		
		Integer[] IntObjArray= new Integer[slices.length];
	    for (int i=0; i<slices.length; i++){
	      IntObjArray [i]= new Integer(slices[i]);
	    }
		
		Comparator StdStringTagComp = new Comparator() {
		  public int compare( Object first,Object second ) {
			String taginfoslice1 = getStackSliceInfoTag(info, ((Integer) first).intValue(), searchtag);
                        String taginfoslice2 = getStackSliceInfoTag(info, ((Integer) second).intValue(), searchtag);
			return compareStringTagValue(taginfoslice1, taginfoslice2.toCharArray(), ignorecase)*direction;
		  }
		};
		Arrays.sort(IntObjArray, startslice, endslice, StdStringTagComp );

		int[] sortedslices= new int[slices.length];
		for (int i=0; i<slices.length; i++){
			sortedslices[i]= IntObjArray[i].intValue();
		}
		
		return sortedslices;
	}
	
	//sort the slice areal by firstslice to lastslice. A sorted area of slice-index will be returned 
	//The Number in the string-array eg.: Slice Thickness:  is the base for the sorting
	// stringtagvalue1.compareToIgnoreCase(stringtagvalue2) is used if a number compare is not possible
        
        
        public int[] sortNumricTagValue(String info, int[] slices, String searchtag, int tagparaindex){
            // Defaults: backslash separator, lexical fallback on, ascending order, whole array.
            return sortNumricTagValue(info, slices, searchtag, tagparaindex, TAGPARADELIM,true ,true , 1, 0, slices.length);
        }
        
        public int[] sortNumricTagValue(int[] slices, String searchtag, int tagparaindex, int direction, int startslice, int endslice){
            return sortNumricTagValue(getInfoString(), slices, searchtag, tagparaindex, TAGPARADELIM,true ,true , direction, startslice, endslice);
        }
        
        
        /**
         * Like sortStringTagValue, but orders by the number at tagparaindex, e.g. by the third
         * value of Image Position (Patient) with tagparaindex 2. Each comparison reads both values
         * again, and the search cache answers repeated lookups.
         */
        public int[] sortNumricTagValue(final String info, int[] slices, final String searchtag, final int tagparaindex, final String paradelim,final boolean ignorecase ,final boolean trystringcompare ,final int direction, int startslice, int endslice){

		Integer[] IntObjArray = new Integer[slices.length];
	    for (int i=0; i<slices.length; i++){
	      IntObjArray [i]= new Integer(slices[i]);
	    }
		
		Comparator StdNumricTagComp = new Comparator() {
		  public int compare( Object first,Object second ) {
			String taginfoslice1 = getStackSliceInfoTag(info, ((Integer) first).intValue(), searchtag);
                        String taginfoslice2 = getStackSliceInfoTag(info, ((Integer) second).intValue(), searchtag);
			return compareNumricTagValue(taginfoslice1, tagparaindex,paradelim ,taginfoslice2, trystringcompare)*direction;
		  }
		};
                
		Arrays.sort(IntObjArray, startslice, endslice, StdNumricTagComp );
		
		int[] sortedslices= new int[slices.length];
		for (int i=0; i<slices.length; i++){
			sortedslices[i]= IntObjArray[i].intValue();
		}
		
		return sortedslices;
	}

	

	
	
	
	//returns an integer array with all images that are not included in the series array
	public int[] getComplementSeries(int[] all, int[] knownSeries){
		// Keeps, in all's order and with its duplicates, the entries that are absent from
		// knownSeries; the clone is what gets sorted for the binary search. Example: all {1,2,3,4}
		// and known {3,1} give {2,4}.
		int[] unknown = new int[all.length];
		int[] known = knownSeries.clone();
		Arrays.sort(known);
		int ui= 0; 
		for (int i=0; i<all.length;i++){
			if(Arrays.binarySearch(known,all[i])<0){
				unknown[ui++]= all[i];	
			}
			
		}
	    int[] unknownser = new int[ui];
	    System.arraycopy(unknown, 0, unknownser, 0, ui);
	    return unknownser;
	}
	
	
	//returns a Vector of int arrays of series, all images (slice) with the same tag parameter will splited out to a serie
	//only the slice parameter of the info string will be checked for equality and not the slice number as the vector of slices
	//includes the same groups
        
        public Vector getGroupedSeries(final String info,final String tag, Vector indexes){
            
            // Each element must be an int[]; groups are appended array by array, so one tag value
            // found in two arrays yields two groups.
            Vector allAnalysedSeries= new Vector();
            for(int i=0;i<indexes.size();i++){
		allAnalysedSeries.addAll(getGroupedSeries(info,tag, (int[]) indexes.get(i))) ;
            }
            return allAnalysedSeries;
        }

	/**
	 * Sorts index by tag text and walks neighbouring pairs; at each change of value, and at the
	 * last pair, it collects every slice with the current value. Values a, a, b give
	 * [[s1,s2],[s3]], because a differing last value is grouped at the last pair. A single slice
	 * forms its own group, and an empty array gives no groups.
	 */
	public Vector getGroupedSeries(final String info,final String tag, int[] index){
		Vector AnalysedSeries= new Vector();
		if (index.length==1){
			AnalysedSeries.add(index);
			return AnalysedSeries;
		}
		
		int[] tagsorted = sortStringTagValue(info,index, tag);
		int[] tagseries;
		for (int i=0; i< tagsorted.length-1;i++){
			String serialtagvalueA = getStackSliceInfoTag(info,tagsorted[i], tag);
			String serialtagvalueB =  getStackSliceInfoTag(info,tagsorted[i+1], tag);
			
			if (!serialtagvalueA.equals(serialtagvalueB) || i >= tagsorted.length-2){
				tagseries = getSpecialSlices(info,tag, serialtagvalueA, tagsorted, true);
				AnalysedSeries.add( tagseries);
				// the last slice starts a series of its own
				if (i >= tagsorted.length-2 && !serialtagvalueA.equals(serialtagvalueB)){
					AnalysedSeries.add(getSpecialSlices(info,tag, serialtagvalueB, tagsorted, true));
				}
			}
		}
	return AnalysedSeries;
	}
        
        /**
         * Returns {x, y, z}. DICOM Pixel Spacing lists row spacing first, so x is the second value
         * and y the first; z is Slice Thickness. Values "0.5\0.8" with a thickness of "2" give
         * {0.8, 0.5, 2.0}. Any missing or unparsable part gives {1, 1, 1} after an error dialog.
         */
        public float[] getPixelSpacing(String info,int slice){
            try{
                    String pixelspacing = getStackSliceInfoTag(info,slice,PIXSPA);
                    java.util.Vector pixelspacingvalues = getNumricTagParameter(pixelspacing);

                    float xscale = ((Double)pixelspacingvalues.get(1)).floatValue();
                    float yscale = ((Double)pixelspacingvalues.get(0)).floatValue();
                    float zscale = Float.parseFloat(getStackSliceInfoTag(info,slice,SLITHI));

                    float[] scales = {xscale,yscale,zscale};
                    return scales;
            }catch (Exception e){
                    IJ.error("Error detecting pixelspacing! Using 1.00 for x,y,z pixel dimensions!");

                    float[] scales = {1.00f,1.00f,1.00f};
                    return scales;
            }
            
        }
        
        public float[] getPixelSpacing(int slice){
            return getPixelSpacing(getInfoString(), slice);

        }
	
	public String getInfoString(){
            return getInfoString(this);
        }
        
        /**
         * Returns the Info property cast to String, and a null property comes back as null, not
         * NOINFO. A failure such as a null imp or a non-String property shows an error dialog and
         * gives NOINFO.
         */
        public String getInfoString(ImagePlus imp){
		
		try{
			return (String) imp.getProperty(IMPPROPERTYINFO);
			
		}catch(Exception e){
			IJ.error("Error: No Info Property String avaible!");
			
		}
		return NOINFO;
		
	}
}
