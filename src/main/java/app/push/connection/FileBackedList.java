/*
 * Persists a capped list of items as one JSON array in a file, rewriting the whole file on every
 * change. add reads the stored array, appends, trims and writes it back. readItems returns an
 * empty list for an empty, unreadable or malformed file. loadTags and loadImpressions drain the
 * file once per process: they read it, clear it and pass the parsed items to a ValueParser, and
 * their loaded flags are static, so every instance shares them.
 */
package app.push.connection;

import app.push.core.Logger;

import com.google.gson.Gson;

import com.google.gson.JsonSyntaxException;

import ie.nordavex.extremepush.api.model.ImpressionItem;
import ie.nordavex.extremepush.api.model.TagItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class FileBackedList<T>{
  public static final String TAG = "a";

  private static ArrayDeque tags = new ArrayDeque<>();
  private static ArrayDeque impressions = new ArrayDeque<>();

  public String impressionsJson;
  public String tagsJson;
  public int capacity;
  public File file;

  public static boolean tagsLoaded = false;
  public static boolean impressionsLoaded = false;
  /**
   * Lazy load tags
   * @param parser - parser used to convert from JSON to native objects
   */
  public void loadTags(final ValueParser parser){
    if(!tagsLoaded){

      // The file is emptied before parsing, so its contents are handed over at most once. If
      // parsing fails they are lost and the flag stays false, so a later call can load whatever
      // has been stored since.
      tagsJson = readFile();
      writeFile("");
      if(!tagsJson.equals("") && tagsJson != null){
        tagsLoaded = true;
        Gson gson = new Gson();
        List<TagItem> loadedTags = new ArrayList<>();
        try{
          // Given the raw ArrayList.class, Gson builds its own maps and primitives for the
          // elements, not TagItem objects, so the parser receives generic values.
          loadedTags = gson.fromJson(tagsJson, ArrayList.class);
        }catch(JsonSyntaxException e){
          Logger.logInfo(TAG, "Tag store corrupted, clearing cached tags");
          tagsLoaded = false;
          return;
        }

        parser.sendAll(loadedTags);
      }
    }
  }
  /**
   * Lazy load impressions
   * @param parser - parser used to convert from JSON to ImpressionItem
   */
  public void loadImpressions(final ValueParser parser){
    if(!impressionsLoaded){
      impressionsJson = readFile();
      writeFile("");
      if(!impressionsJson.equals("") && impressionsJson != null){
        impressionsLoaded = true;
        Gson gson = new Gson();
        List<ImpressionItem> loadedImpressions = new ArrayList<>();
        try{
          // As with tags, the elements come back as Gson's generic maps and primitives rather than
          // ImpressionItem objects.
          loadedImpressions = gson.fromJson(impressionsJson, ArrayList.class);
        }catch(JsonSyntaxException e){
          Logger.logInfo(TAG, "Tag store corrupted, clearing cached tags");
          impressionsLoaded = false;
          return;
        }
        parser.sendAll(loadedImpressions);
      }
    }
  }

  /**
   * return the items stored in the file
   */
  public List<T> readItems(){
    String jsonString = readFile();
    Gson gson = new Gson();
    List<T> loadedItems = null;
    try{
      // An empty file makes Gson return null, which the return line turns into an empty list;
      // malformed JSON also clears the file.
      loadedItems = gson.fromJson(jsonString, ArrayList.class);
    }catch(JsonSyntaxException e){
      Logger.logInfo(TAG, "Tag store corrupted, clearing cached tags");
      writeFile("");
    }

    return (loadedItems == null) ? new ArrayList<T>() : loadedItems;
  }
  public FileBackedList(File file, int capacity){
    this.capacity = capacity;
    this.file = file;
    if(!file.exists()){
      try {
        // A failure to create the file is only logged; later reads then fail and yield an empty
        // string.
        file.createNewFile();
      } catch (IOException e) {
        Logger.logException(TAG, e);
      }
    }
  }

  public static String readText(FileReader file) throws IOException{
    BufferedReader reader = new BufferedReader(file);
    StringBuilder stringBuilder = new StringBuilder();
    String line;
    // Lines are joined with no separator, so any line breaks inside the stored text are dropped.
    while ((line = reader.readLine()) != null)
    {
      stringBuilder.append(line);
    }
    reader.close();
    return stringBuilder.toString();
  }

  public final String readFile(){
    FileReader reader = null;
    try{
      reader = new FileReader(file);
      return readText(reader);
    }catch(Exception e){
      Logger.logException(TAG, e);
      return "";
    }finally{
      if(reader != null){
        try {
          reader.close();
        } catch (IOException e) {
          Logger.logException(TAG,e);
        }
      }
    }
  }

  public void add(T item){
    List<T> imps = readItems();
    imps.add(item);
    // The oldest entries are dropped from the front until the size fits. Example: with capacity 3
    // holding [a, b, c], adding d gives [a, b, c, d], then a is removed to leave [b, c, d]. A
    // capacity of 0 or less empties the list.
    while(imps.size() > capacity && !imps.isEmpty()){
      imps.remove(0);
    }
    Gson gson = new Gson();
    String impressionsJson = gson.toJson(imps);
    writeFile(impressionsJson);
  }

  public void addAll(List<T> list){
    List<T> items = readItems();
    list.addAll(items);
    while(list.size() > capacity && !list.isEmpty()){
      list.remove(0);
    }
    Gson gson = new Gson();
    String jsonString = gson.toJson(list);
    writeFile(jsonString);
  }

  // Write string to the file
  public final void writeFile(String fileString) {
    try  {
      // FileOutputStream opened without append truncates the file, so each write replaces the
      // whole array.
      OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
      outputStreamWriter.write(fileString);
      outputStreamWriter.close();
    }
    catch (IOException e) {
      Logger.logException(TAG, e);
    }
  }
}
