/*
 * Shows a dialog for browsing folders and picking one as the backup folder. showDialog sets up the
 * buttons and view, falls back to a reachable start folder, then calls setAdapter. setAdapter
 * lists the subfolders of a folder and calls itself again when a row is tapped. currentFolder is
 * the shared state: each listing that works moves it, and OK hands it to the OnEndDialogListener,
 * while Restore default hands over a File made from defaultPath.
 */
package fema.time.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fema.time.ActivitySettings;
import fema.time.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class FolderSelectDialog extends AlertDialog.Builder{

    OnEndDialogListener listener;
    /**
     * The folder on show; it changes only when a listing succeeds, so OK returns the last folder
     * that could be opened.
     */
    File currentFolder;
    String defaultPath;

    public FolderSelectDialog(Context context,OnEndDialogListener listener,File currentFolder,String defaultPath) {
        super(context);
        this.listener=listener;
        this.currentFolder=currentFolder;
        this.defaultPath=defaultPath;
    }

    public FolderSelectDialog(Context context, int theme,OnEndDialogListener listener,File currentFolder,String defaultPath) {
        super(context, theme);
        this.listener=listener;
        this.currentFolder=currentFolder;
        this.defaultPath=defaultPath;
    }

    public void showDialog()
    {
        setTitle(R.string.select_backup_folder);
        setNegativeButton(android.R.string.cancel,null);
        setNeutralButton(R.string.restore_default, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The default path is wrapped as given, with no check that it exists.
                if(listener!=null)
                    listener.dialogEnded(new File(defaultPath));
            }
        });
        setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(listener!=null)
                    listener.dialogEnded(currentFolder);
            }
        });
        // The path label and list must be found before setAdapter runs, since it writes to both.
        final View v= LayoutInflater.from(getContext()).inflate(R.layout.file_dialog,null);
        pathView=(TextView) v.findViewById(R.id.path);
        listView=(ListView) v.findViewById(R.id.list);
        setView(v);
        // Fallback order is the requested folder, then the configured backup path, then external
        // storage if mounted, else the system root directory.
        if(!currentFolder.exists()){
            currentFolder=new File(ActivitySettings.getBackupPath(getContext()));
            if(!currentFolder.exists())
                currentFolder=Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                        ? Environment.getExternalStorageDirectory()
                        : Environment.getRootDirectory();
        }
        setAdapter(currentFolder);
        show();
    }

    private ListView listView;
    private TextView pathView;
    private void setAdapter(final File f)
    {
        File[] list=null;
        try
        {
            // Only directories are kept, sorted by name ignoring case. When listFiles returns
            // null, for a non-directory or unreadable one, sorting throws, the catch swallows it
            // and list stays null.
            list = f.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file)
                {
                    return file.isDirectory();
                }
            });
            Arrays.sort(list, new Comparator<File>() {
                @Override
                public int compare(File file, File file2) {
                    return file.getName().compareToIgnoreCase(file2.getName());
                }
            });
        }
        catch(Exception e)
        {}
        // On failure the toast is shown, and the previous listing and currentFolder stay as they
        // were.
        if(list==null)
            Toast.makeText(getContext(), R.string.cant_access_directory,Toast.LENGTH_SHORT).show();
        else
        {
            currentFolder=f;
            boolean root=false;
            // A folder equal to any filesystem root gets no up row, since it has no parent to go
            // to.
            for(File aRoot:File.listRoots())
                if(root || f.getAbsoluteFile().equals(aRoot.getAbsoluteFile()))
                    root=true;
            final boolean finalRoot=root;
            final File[] finalList = list;

            pathView.setText(f.getAbsolutePath());
            listView.setAdapter(new SuperAdapter()
            {
                @Override
                public int getCount()
                {
                    // For example, a non-root folder with 4 subfolders gives 5 rows, row 0 being
                    // the up entry.
                    return finalList.length+(finalRoot?0:1);
                }

                @Override
                public View getView(int i, View view, ViewGroup viewGroup)
                {
                    // The holder keeps the two child views in the row's tag so reused rows skip
                    // findViewById.
                    class Holder
                    {
                        ImageView icon;
                        TextView name;
                    }

                    Holder holder;
                    if(view==null)
                    {
                        view=LayoutInflater.from(getContext()).inflate(R.layout.file_row, null);
                        holder=new Holder();
                        holder.icon=(ImageView)view.findViewById(R.id.image);
                        holder.name=(TextView)view.findViewById(R.id.filename);
                        view.setTag(holder);
                    }
                    else
                        holder=(Holder)view.getTag();

                    if(finalRoot || i!=0)
                    {
                        // With an up row, row i shows subfolder i minus one, so row 2 shows
                        // finalList[1].
                        holder.name.setText(finalList[i-(finalRoot?0:1)].getName());
                        holder.icon.setImageResource(R.drawable.ic_action_folder_light);
                    }
                    else
                    {
                        holder.name.setText(R.string.folder_up);
                        holder.icon.setImageResource(R.drawable.ic_action_parent);
                    }
                    return view;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                {
                    // Tapping a subfolder lists it, and tapping the up row lists the parent of f.
                    if(finalRoot || i!=0)
                        setAdapter(finalList[i-(finalRoot?0:1)]);
                    else
                        setAdapter(f.getParentFile());
                }
            });
        }
    }

    /**
     * Receives the chosen folder when OK or Restore default is pressed; cancel calls nothing.
     */
    public interface OnEndDialogListener
    {
        public void dialogEnded(File path);
    }
}
