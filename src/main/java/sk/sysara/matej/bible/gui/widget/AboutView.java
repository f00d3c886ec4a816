package sk.sysara.matej.bible.gui.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import sk.sysara.matej.bible.R;
import sk.sysara.matej.bible.base.utilities.FileUtil;
import sk.sysara.matej.bible.base.utilities.Utils;
import sk.sysara.matej.bible.gui.WebActivity;

/**
 * Custom widget to represent About dialog, terms and conditions for using application.
 */
public class AboutView extends LinearLayout {
    /**
     * Selects the terms layout when true and the plain about layout when false.
     */
    private boolean typeTermsAcceptation;

    private String appName;

    private String version;

    /**
     * Empty constructor.
     *
     * @param context a {@link Context Context} for referencing resources.
     */
    public AboutView(Context context) {
        super(context);
        // The type must be read before init, which picks the layout from it. This constructor
        // always ends with the plain about layout.
        initTypeViewFromAttributes(null);
        init();
    }

    /**
     * Constructor processing attrs defined in xml layout for this record.
     *
     * @param context a {@link Context Context}
     * @param attrs an attributes defined in xml file for {@link AboutView AboutView}
     */
    public AboutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeViewFromAttributes(attrs);
        init();
    }

    private void init() {
        View v = LayoutInflater.from(getContext())
                .inflate(typeTermsAcceptation ? R.layout.about_widget_terms : R.layout.about_widget, this, true);
        setViewsReferences(v);
        // Runs after setViewsReferences has looked up the child views by ID.
        Utils.removeAllIds(v);
    }

    private void initTypeViewFromAttributes(AttributeSet attrs) {
        typeTermsAcceptation = false;
        if(attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AboutView, 0, 0);
            // If the attribute is absent, the default 1 applies, so an AboutView declared in XML
            // without it shows the terms layout.
            typeTermsAcceptation = a.getInt(R.styleable.AboutView_type, 1) == 1;
            a.recycle();
        }
    }

    private void setViewsReferences(View v) {
        this.appName = getContext().getString(R.string.app_name);
        // The trailing space separates the label from versionName. If the package lookup fails,
        // version stays as the label plus that space.
        this.version = getContext().getString(R.string.app_version) + " ";
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            this.version += pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        ((TextView)v.findViewById(R.id.textViewVersion)).setText(this.version);
        ((TextView)v.findViewById(R.id.copyright)).setText(String.format(getContext().getString(R.string.copyright)
                , DateFormat.format("yyyy", 1754851842252L)));

        v.findViewById(R.id.buttonTerms).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The asset is read again on every click.
                    String content = FileUtil.readInputStreamContent(getContext().getAssets()
                            .open(getContext().getString(R.string.terms_asset_name)));
                    // Fills the ${author}, ${application}, ${version} and ${year} placeholders.
                    // version includes the label text built above.
                    content = content.replaceAll("\\$\\{author\\}", "Example Author")
                            .replaceAll("\\$\\{application\\}", appName).replaceAll("\\$\\{version\\}", version)
                            .replaceAll("\\$\\{year\\}", DateFormat.format("yyyy", 1754851842252L)
                                    .toString());

                    Intent intent = new Intent(getContext(), WebActivity.class);
                    // Content and title travel to WebActivity under these extra keys.
                    intent.putExtra("key_content", content);
                    intent.putExtra("key_title", getContext().getString(R.string.title_terms_and_conditions));
                    getContext().startActivity(intent);
                } catch(IOException e) {
                    // On a read failure only a toast is shown and no activity is started.
                    Toast.makeText(getContext(), getResources().getString(R.string.io_exception), Toast.LENGTH_LONG)
                            .show();
                    Log.e("IO ERROR", e.getMessage(), e);
                }
            }
        });
    }

    /**
     * About widget to be itself allowed to has only 1 child view.
     *
     * @param child a View to be added as a child.
     * @param width width to be set to added child;
     * @param height height ro be set to added child.
     */
    @Override
    public void addView(View child, int width, int height) {
        checkIfHasChild();
        super.addView(child, width, height);
    }

    /**
     * About widget to be itself allowed to has only 1 child view.
     *
     * @param child a View to be added as a child;
     * @param index index to place child in the children list;
     * @param params params to be assigned to new parent object.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        checkIfHasChild();
        super.addView(child, index, params);
    }

    /**
     * About widget to be itself allowed to has only 1 child view.
     *
     * @param child a View to be added as a child;
     * @param index index to place child in the children list.
     */
    @Override
    public void addView(View child, int index) {
        checkIfHasChild();
        super.addView(child, index);
    }

    /**
     * About widget to be itself allowed to has only 1 child view.
     *
     * @param child a View to be added as a child;
     * @param params params to be assigned to new parent object.
     */
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        checkIfHasChild();
        super.addView(child, params);
    }

    /**
     * About widget to be itself allowed to has only 1 child view.
     *
     * @param child a View to be added as a child.
     **/
    @Override
    public void addView(View child) {
        checkIfHasChild();
        super.addView(child);
    }

    /*Checks, if the AboutView already has any child. If so,
    * an exception is thrown.
    */
    private void checkIfHasChild() {
        // Any existing child counts, including the layout inflated by init. Children added
        // afterwards, from code or declared inside the XML tag, make this throw.
        if (getChildCount() != 0) {
            throw new IllegalStateException("About widget cannot has more than 1 child!");
        }
    }
}
