/*
 * Builds the single perspective bar: a toolbar of radio-style buttons, one per allowed
 * perspective, that switch the window's active page. The constructor reads the perspectives once
 * and reads a preferred id order from the workbench's default perspective-bar preference.
 * createControl first works out which perspectives the current user may not see, then adds the
 * preferred ones in that order followed by the rest. setWindow must be called before any button is
 * pressed, since buttons switch perspectives on that window. Its listener keeps the checked button
 * in step with the active perspective and re-lays out the shell, which needs the toolbar and
 * composite from createControl.
 */
package com.obmenix.isxc.client.perspectives;

import com.obmenix.isxc.login.ServerConnectionData;
import com.obmenix.isxc.permissions.model.IPermissionsService;
import com.obmenix.varlib.model.usergroup.IUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPreferenceConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.layout.ICachingLayout;

public final class PerspectiveViewer
{

    /**
     * Built eagerly when the class loads, so the workbench and its preference store must be up by
     * the first getInstance call.
     */
    private final static PerspectiveViewer INSTANCE = new PerspectiveViewer();

    private ToolBarManager toolBar;

    private Composite composite;

    /**
     * Read once at construction; perspectives registered later never get a button.
     */
    private final IPerspectiveDescriptor[] perspectives;

    /**
     * Fixed-size list from Arrays.asList, in the order given by the preference.
     */
    private final List<String> orderedPerspectiveIds;

    private IWorkbenchWindow window;

    /**
     * SWT style bits OR'd into the toolbar style at creation, so changing it only affects toolbars
     * created afterwards.
     */
    private int topBarTextOrientation = SWT.BOTTOM;

    private int bottomBarTextOrientation = SWT.RIGHT;

    /**
     * Filled by examinePrivileges and never cleared, so ids only accumulate.
     */
    private final Collection<String> hidePerspectives = new ArrayList<String>();

    public static PerspectiveViewer getInstance()
        {
            return INSTANCE;
        }

    private PerspectiveViewer()
        {
            PerspectiveRegistryReader prr = new PerspectiveRegistryReader();
            perspectives = prr.getPerspectives();
            String ps = PlatformUI.getPreferenceStore().getDefaultString(IWorkbenchPreferenceConstants.PERSPECTIVE_BAR_EXTRAS);
            // Splits on bare commas without trimming: "a,b" gives ["a","b"], but "a, b" gives "
            // b", which matches no perspective id.
            orderedPerspectiveIds = Arrays.asList(ps.split(",")); //$NON-NLS-1$
        }

    public void setWindow(IWorkbenchWindow window)
        {
            this.window = window;
            // Each call registers another listener; both activation and change events route to
            // update, which checks the matching button.
            window.addPerspectiveListener(new IPerspectiveListener()
                {
                    @Override
                    public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective)
                        {
                            update(perspective);
                        }

                    @Override
                    public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective,
                                    String changeId)
                        {
                            update(perspective);
                        }
                });
        }

    public Control createControl(Composite parent)
        {
            // Must run before the loops below, because the hidden set it fills is what filters the
            // buttons.
            examinePrivileges();

            composite = new Composite(parent, SWT.NONE);
            GridLayout gridLayout = new GridLayout(1, true);
            gridLayout.verticalSpacing = 1;
            gridLayout.marginTop = 0;
            gridLayout.marginBottom = 0;
            gridLayout.marginHeight = 1;
            composite.setLayout(gridLayout);
            composite.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));

            // SWT.WRAP lets buttons wrap onto further rows when the composite is narrow.
            toolBar = new ToolBarManager(getTopBarTextOrientation() | SWT.FLAT | SWT.WRAP);
            ToolBar control = toolBar.createControl(composite);
            control.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

            // Preferred ids come first in preference order; an id listed twice yields two buttons.
            // E.g. order "b,a", registry [a,b,c], hidden {c}: buttons b, a.
            for ( String id : orderedPerspectiveIds )
                {
                    for ( IPerspectiveDescriptor perspective : perspectives )
                        {
                            if ( perspective.getId().equals(id) && !hidePerspectives.contains(perspective.getId()) )
                                {
                                    ActionContributionItem actionContributionItem = new ActionContributionItem(
                                                    new PerspectiveAction(perspective));
                                    actionContributionItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
                                    toolBar.add(actionContributionItem);
                                }
                        }
                }

            // Remaining perspectives follow in registry order; in the example above c is neither
            // preferred nor shown because it is hidden.
            for ( IPerspectiveDescriptor perspective : perspectives )
                {
                    if ( !(orderedPerspectiveIds.contains(perspective.getId())
                                    || hidePerspectives.contains(perspective.getId())) )
                        {
                            ActionContributionItem actionContributionItem = new ActionContributionItem(
                                            new PerspectiveAction(perspective));
                            actionContributionItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
                            toolBar.add(actionContributionItem);
                        }
                }

            // A forced update makes the toolbar create widgets for all the items just added.
            toolBar.update(true);

            return composite;
        }

    public void examinePrivileges()
        {
            IUser user = ServerConnectionData.getInstance().getUser();
            // Administrators skip every check, so nothing is hidden for them.
            if ( !user.isAdmin() )
                {
                    IPermissionsService permissionsService = (IPermissionsService) PlatformUI.getWorkbench()
                        .getService(IPermissionsService.class);
                    boolean hasDevicePriv = permissionsService.hasPermission(
                        "com.obmenix.isxc.device.model.deviceViewerVerifier", new HashMap<String, String>(1));
                    boolean hasSurvPriv = permissionsService.hasPermission(
                        "com.obmenix.isxc.device.model.survViewerVerifier", new HashMap<String, String>(1));
                    // Each missing viewer permission hides its own perspective: no surveillance
                    // permission hides the surveillance perspective, no device permission hides
                    // the central one.
                    if ( !hasSurvPriv || !hasDevicePriv )
                        {
                            String centralId = "com.obmenix.isxc.client.centralperspective";
                            String survId = "com.obmenix.isxc.surveillance.perspective";
                            if ( !hasSurvPriv )
                                {
                                    hidePerspectives.add(survId);
                                }
                            if ( !hasDevicePriv )
                                {
                                    hidePerspectives.add(centralId);
                                }
                        }
                    // Checked independently of the two viewer permissions; lacking controller
                    // permission hides the alarm settings perspective.
                    boolean hasDeviceAdmin = permissionsService.hasPermission(
                        "com.obmenix.isxc.device.model.deviceControllerVerifier", new HashMap<String, String>(1));
                    if ( !hasDeviceAdmin )
                        {
                            hidePerspectives.add("com.obmenix.isxc.alarm.settings.ui.perspective");
                        }
                }
        }

    public int getBottomBarTextOrientation()
        {
            return bottomBarTextOrientation;
        }

    public void setBottomBarTextOrientation(int bottomBarTextOrientation)
        {
            this.bottomBarTextOrientation = bottomBarTextOrientation;
        }

    public int getTopBarTextOrientation()
        {
            return topBarTextOrientation;
        }

    public void setTopBarTextOrientation(int topBarTextOrientation)
        {
            this.topBarTextOrientation = topBarTextOrientation;
        }

    private class PerspectiveAction extends Action implements ObjectAction
    {

        private final IPerspectiveDescriptor perspective;

        public PerspectiveAction(IPerspectiveDescriptor perspective)
            {
                // AS_RADIO_BUTTON gives toggle-style items whose checked state selectAction sets
                // directly.
                super(perspective.getLabel(), Action.AS_RADIO_BUTTON);
                this.perspective = perspective;
                ImageDescriptor descriptor = perspective.getImageDescriptor();
                setImageDescriptor(descriptor);
            }

        @Override
        public void run()
            {
                // The button is checked before switching; the listener's later selectAction call
                // then unchecks the others.
                setChecked(true);
                IWorkbenchPage activePage = window.getActivePage();
                // Compared by identity, so setPerspective is skipped only when the page already
                // holds this same descriptor object.
                if ( activePage.getPerspective() != perspective )
                    {
                        activePage.setPerspective(perspective);
                    }
            }

        @Override
        public Object getObject()
            {
                return perspective;
            }

        public String getId()
            {
                return perspective.getId();
            }
    }

    /**
     * Lets selectAction read the perspective behind any bar action without depending on
     * PerspectiveAction itself.
     */
    private static interface ObjectAction
    {
        public Object getObject();
    }

    private void select(IPerspectiveDescriptor perspective)
        {
            selectAction(perspective);
            refresh();
        }

    /**
     * Casts hold because createControl adds only ActionContributionItems wrapping
     * PerspectiveActions. Exactly the item whose descriptor equals obj is checked; for a
     * perspective without a button, every item is unchecked.
     */
    private void selectAction(Object obj)
        {
            IContributionItem[] items = toolBar.getItems();
            for ( IContributionItem item : items )
                {
                    IAction action = ((ActionContributionItem) item).getAction();
                    action.setChecked(((ObjectAction) action).getObject().equals(obj));
                }
        }

    /**
     * Cached sizes are flushed first so the full shell relayout measures the toolbar afresh.
     */
    private void refresh()
        {
            flushCache();
            composite.getShell().layout(true, true);
        }

    /**
     * Walks from the composite up to the shell, flushing the cached size of the child on that path
     * in each caching layout.
     */
    private void flushCache()
        {
            Composite parent = composite.getParent();
            Control child = composite;
            while ( parent != null )
                {
                    Layout layout = parent.getLayout();
                    if ( layout instanceof ICachingLayout )
                        {
                            ((ICachingLayout) layout).flush(child);
                        }
                    child = parent;
                    parent = parent.getParent();
                }
        }

    private void update(IPerspectiveDescriptor perspective)
        {
            select(perspective);
        }

    /**
     * Defaults to the monitoring perspective. If that one is hidden and there are several
     * perspectives, the loop ends on the last descriptor whose id differs: for [monitoring, a, b]
     * it returns b. A monitoring id that is not hidden is returned even if no such perspective
     * exists.
     */
    public String getActivePerspective()
        {
            String active = "com.obmenix.isxc.monitoring.monitoringperspective";
            if ( hidePerspectives.contains(active) && perspectives.length > 1 )
                {
                    for ( IPerspectiveDescriptor perspective : perspectives )
                        {
                            if ( !perspective.getId().equals(active) )
                                {
                                    active = perspective.getId();
                                }
                        }
                }
            return active;
        }
}
