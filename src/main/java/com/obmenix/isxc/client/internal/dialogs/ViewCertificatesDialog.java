/*
 * Shows a modal, resizable dialog that lists the SSL library's certificates in a five-column
 * table, with Add, Remove and View buttons beside it. The table's input is the list returned by
 * getCertificates(true). That list is read again after an add that returns OK and after a remove
 * that does not throw. The content provider turns the list into rows, and the label provider fills
 * the columns and paints past expiration dates red. Remove and View start disabled and follow the
 * table selection. addListeners relies on the viewer and all buttons already built by
 * createDialogArea, and library failures are logged rather than shown.
 */
package com.obmenix.isxc.client.internal.dialogs;

import com.obmenix.isxc.client.Messages;
import com.obmenix.isxc.logging.Logger;
import com.obmenix.isxc.ssl.ISSLLibrary;
import com.obmenix.isxc.ssl.SSLCertificate;
import com.ibm.icu.text.DateFormat;

import java.util.Calendar;
import java.util.List;

import javax.net.ssl.SSLException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ViewCertificatesDialog extends Dialog {

    /**
     * May be null. createDialogArea then sets no input, so the table stays empty.
     */
    private final ISSLLibrary sslLibrary;
    
    /**
     * Built in createDialogArea. The button listeners read its table selection and reset its
     * input.
     */
    private TableViewer viewer;
    private Button removeButton;
    private Button viewButton;
    private Button addButton;

    
    public ViewCertificatesDialog(Shell parentShell, ISSLLibrary sslLibrary) {
        super(parentShell);
        this.sslLibrary = sslLibrary;
        // Adds application-wide modality and a resizable border to the default dialog shell style.
        setShellStyle(getShellStyle() | SWT.APPLICATION_MODAL | SWT.RESIZE);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.viewCertificatesDialogTitle);
        // Fixed starting size in pixels (width 650, height 330). The RESIZE style lets the user
        // change it.
        newShell.setSize(650, 330);
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The superclass is not called, so the usual OK and Cancel buttons are never made and
        // Close is the only button in the bar.
        Button closeButton = createButton(
                parent, 
                IDialogConstants.CLOSE_ID, 
                IDialogConstants.CLOSE_LABEL, 
                false);
            // Dialog's own button handling closes only for the OK and Cancel ids, so Close needs
            // this listener to close the dialog.
            closeButton.addSelectionListener(new SelectionListener() {
                public void widgetDefaultSelected(SelectionEvent e) {
                }
                public void widgetSelected(SelectionEvent e) {
                    close();
                }
            });
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        
        parent.setLayout(new GridLayout(1, false));
        
        Composite content = new Composite(parent, SWT.NONE);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        content.setLayoutData(data);
        // Two columns: the table fills the first and the Add, Remove and View buttons stack in the
        // second.
        content.setLayout(new GridLayout(2, false));
        
        // Five equal weights with a 100-pixel minimum each. The count and order must match the
        // columns made in createTableColumns and the indexes 0 to 4 used by the label provider.
        TableLayout layout = new TableLayout();
        layout.addColumnData(new ColumnWeightData(50, 100, true));
        layout.addColumnData(new ColumnWeightData(50, 100, true));
        layout.addColumnData(new ColumnWeightData(50, 100, true));
        layout.addColumnData(new ColumnWeightData(50, 100, true));
        layout.addColumnData(new ColumnWeightData(50, 100, true));
        
        // No SWT.MULTI style, so at most one row can be selected at a time.
        viewer = new TableViewer(content, SWT.H_SCROLL  | SWT.V_SCROLL  | SWT.FULL_SELECTION | SWT.BORDER);
        viewer.getTable().setLayout(layout);
        
        createTableColumns();
        
        viewer.getTable().setLinesVisible(true);
        viewer.getTable().setHeaderVisible(true);
        GridData tableGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Spanning four grid rows lets the table run down beside the three buttons that follow it
        // in the second column.
        tableGridData.verticalSpan = 4;
        viewer.getTable().setLayoutData(tableGridData);
        
        // Both providers are set before setInput, because JFace needs a content provider in place
        // when input is given.
        viewer.setContentProvider(new CertificatesContentProvider());
        viewer.setLabelProvider(new CertificatesLabelProvider());
        
        try {
            if(sslLibrary != null) {
                // On SSLException the error is only logged and the table is left without rows.
                viewer.setInput(sslLibrary.getCertificates(true));
            }
        } catch (SSLException e) {
            Logger.getInstance().logError(e.getMessage());
        }
        
        addButton = new Button(content, SWT.PUSH);
        addButton.setText(Messages.addOpenButtonLabel);
        addButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
        addButton.pack();
        
        removeButton = new Button(content, SWT.PUSH);
        removeButton.setText(Messages.removeButtonLabel);
        removeButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
        // Remove and View stay disabled until the table selection listener sees a selected row.
        removeButton.setEnabled(false);
        removeButton.pack();
        
        viewButton = new Button(content, SWT.PUSH);
        viewButton.setText(Messages.viewOpenButtonLabel);
        viewButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
        viewButton.setEnabled(false);
        viewButton.pack();
        
        // Runs last because every listener refers to the viewer and to all three buttons.
        addListeners();
        return content;
    }
    
    private void addListeners() {
        viewButton.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }
            public void widgetSelected(SelectionEvent e) {
                TableItem[] items = viewer.getTable().getSelection();
                // Opens the examine dialog only when exactly one row is selected and that row's
                // data is a certificate.
                if(items.length == 1 && items[0].getData() instanceof SSLCertificate) {
                    ExamineCertificateDialog dialog = new ExamineCertificateDialog(
                            getParentShell(), 
                            (SSLCertificate)items[0].getData());
                    dialog.open();
                }
            }
        });
        
        addButton.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }
            public void widgetSelected(SelectionEvent e) {
                AddCertificateDialog dialog = new AddCertificateDialog(
                        getParentShell(), 
                        sslLibrary);
                // The list is re-read only when the add dialog returns OK. Cancel leaves the table
                // as it was.
                if(dialog.open() == AddCertificateDialog.OK) {
                    try {
                        List<SSLCertificate> certificates = sslLibrary.getCertificates(true);
                        viewer.setInput(certificates);
                    } catch (SSLException e1) {
                        Logger.getInstance().logError(e1.getMessage());
                    }
                }
            }
        });
        
        removeButton.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }
            public void widgetSelected(SelectionEvent e) {
                // Removal goes ahead only if the user answers yes to the confirmation question.
                boolean isConfirmed = MessageDialog.openQuestion(
                        new Shell(), 
                        Messages.confirmDialogTitle, 
                        Messages.confirmRemoveCertificateMessage);
                if(isConfirmed) {
                    TableItem[] items = viewer.getTable().getSelection();
                    // Only the first selected row is removed. With single selection that is the
                    // only one.
                    if(items.length > 0 && items[0].getData() instanceof SSLCertificate) {
                        try {
                            sslLibrary.removeCertificate((SSLCertificate)items[0].getData());
                            // The whole list is reloaded from the library instead of dropping one
                            // row, so the table mirrors the library after removal.
                            viewer.setInput(sslLibrary.getCertificates(true));
                        } catch (SSLException e1) {
                            Logger.getInstance().logError(e1.getMessage());
                        }
                        catch (NullPointerException npe) {
                            Logger.getInstance().logError(npe.getMessage());
                        }
                        // Calling setSelection from code sends no selection event, so Remove and
                        // View keep their current enabled state. For example, removing the only
                        // certificate leaves 0 rows, so both buttons are turned off here instead.
                        if(viewer.getTable().getItemCount() > 0) {
                            viewer.getTable().setFocus();
                            viewer.getTable().setSelection(0);
                        }
                        else {
                            viewButton.setEnabled(false);
                            removeButton.setEnabled(false);
                        }
                    }
                }
            }
        });
        
        viewer.getTable().addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }
            public void widgetSelected(SelectionEvent e) {
                // Both buttons turn on when any row is selected and turn off when the selection
                // becomes empty.
                removeButton.setEnabled(viewer.getTable().getSelection().length > 0);
                viewButton.setEnabled(viewer.getTable().getSelection().length > 0);
            }
        });
    }
    
    private void createTableColumns() {
        // Column order is fixed: common name, organization, issuer organization, issue date,
        // expiration. getColumnText cases 0 to 4 rely on it.
        TableColumn column = new TableColumn(viewer.getTable(), SWT.LEFT);
        column.setText(Messages.issuedToCommonColumnLabel);
        column.setToolTipText(Messages.issuedToCommonColumnLabel);
        
        column = new TableColumn(viewer.getTable(), SWT.LEFT);
        column.setText(Messages.issuedToOrganizationColumnLabel);
        column.setToolTipText(Messages.issuedToOrganizationColumnLabel);
        
        column = new TableColumn(viewer.getTable(), SWT.LEFT);
        column.setText(Messages.issuedByOrganizationColumnLabel);
        column.setToolTipText(Messages.issuedByOrganizationColumnLabel);
        
        column = new TableColumn(viewer.getTable(), SWT.LEFT);
        column.setText(Messages.issuedOnColumnLabel);
        column.setToolTipText(Messages.issuedOnColumnLabel);
        
        column = new TableColumn(viewer.getTable(), SWT.LEFT);
        column.setText(Messages.expirationColumnLabel);
        column.setToolTipText(Messages.expirationColumnLabel);
    }
    
    private static class CertificatesContentProvider implements IStructuredContentProvider {

        /**
         * Expects the List of certificates given to setInput. A null input yields null.
         */
        public Object[] getElements(Object inputElement) {
            if(inputElement != null) {
                @SuppressWarnings("unchecked")
                List<SSLCertificate> list = (List<SSLCertificate>)inputElement;
                return list.toArray();
            }
            return null;
        }

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            // Refreshes the viewer each time setInput replaces the list, so the table redraws from
            // the new list.
            viewer.refresh();
        }
        
    }
    
    private static class CertificatesLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {

        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        /**
         * Elements that are not certificates, and any column index outside 0 to 4, give the empty
         * string.
         */
        public String getColumnText(Object element, int columnIndex) {
            String text = ""; //$NON-NLS-1$
            if(element instanceof SSLCertificate) {
                SSLCertificate cert = (SSLCertificate)element;
                switch(columnIndex) {
                case 0: // issued to common name
                    text = cert.getIssuedTo().getCommonName();
                    break;
                case 1: // issued to organization
                    text = cert.getIssuedTo().getOrganization();
                    break;
                case 2: // issued by
                    text = cert.getIssuedBy().getOrganization();
                    break;
                case 3: // issued on
                    // The date is formatted in ICU's medium style for the default locale. The
                    // expiration column uses the same format.
                    text = DateFormat.getDateInstance(DateFormat.MEDIUM).format(cert.getIssuedOn());
                    break;
                case 4: //expiration
                    text = DateFormat.getDateInstance(DateFormat.MEDIUM).format(cert.getExpires());
                    break;    
                }
            }
            return text;
        }

        public Color getBackground(Object element, int columnIndex) {
            return null;
        }

        public Color getForeground(Object element, int columnIndex) {
            // Only column 4 is colored. The expiry is compared with the current time on every
            // call, so a certificate that expired yesterday shows red, while any other cell
            // returns null and keeps the table's default color.
            if (columnIndex == 4 && element instanceof SSLCertificate) {
                // Set expiration cell color to red if date has been reached. 
                Calendar now = Calendar.getInstance();
                SSLCertificate cert = (SSLCertificate)element;
                if (cert.getExpires().before(now.getTime())) {
                    return Display.getDefault().getSystemColor(SWT.COLOR_RED);
                }
            }
            return null;
        }
        
    }
    
}
