package com.velnenor.smartconnect.hostapp.extensions.control;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.velnenor.smartconnect.hostapp.costanza.ResourceProviderCache;
import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.ControlFactory;
import com.velnenor.smartconnect.hostapp.extensions.AhaIntentSender;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.RenderingManager;
import com.velnenor.smartconnect.hostapp.layout.ExtensionLayoutInflater;

/**
 * Class responsible for instantiating the runtime objects of a control extension.
 */
public class RunningControlExtensionFactory {

    /**
     * Joined with the package name to key the provider cache, e.g. "ctrl_ext_" followed by the
     * extension's package name. Each package therefore maps to its own provider.
     */
    private static final String RES_PROVIDER_NAME_PREFIX = "ctrl_ext_";

    private final ResourceProviderCache mResProviderFactory;

    private final RenderingManager mRenderingManager;

    private final CidProvider mCidProvider;

    private final HandlerThread mExtensionIntentHandlerThread;

    private final InputDelegator mInputProcessor;

    private final AhaIntentSender mAhaIntentSender;

    private final Context mContext;

    /**
     * Instantiate a new internal factory.
     *
     * @param renderingManager renderer used by the instantiated control extensions
     * @param cidProvider provides cids
     * @param inputProcessor delegates input to the control extensions
     * @param extensionIntentHandlerThread thread maintained by the extension service that
     *        extensions can register thread intent bindings to
     * @param intentSender binder interface that a control extension can use to send intent back to
     *        itself
     * @param context the application bindings context, never <code>null</code>
     * @param resProviderCache cache providing resource providers
     */
    public RunningControlExtensionFactory(
            final RenderingManager renderingManager,
            final CidProvider cidProvider,
            final InputDelegator inputProcessor,
            final HandlerThread extensionIntentHandlerThread,
            final AhaIntentSender intentSender,
            final Context context,
            final ResourceProviderCache resProviderCache) {
        mResProviderFactory = resProviderCache;
        mRenderingManager = renderingManager;
        mCidProvider = cidProvider;
        mExtensionIntentHandlerThread = extensionIntentHandlerThread;
        mAhaIntentSender = intentSender;
        mContext = context;
        mInputProcessor = inputProcessor;
    }

    /**
     * Create a new RunningControlExtension.
     *
     * @param model of the extension to instantiate.
     * @return RunningControlExtension for the extension to run.
     */
    public RunningControlExtension create(final Extension model) {
        // The key depends only on the package name, so repeated creation for one package asks the
        // cache for the same provider.
        CostanzaResourceProvider resProvider =
                mResProviderFactory.getSynchronized(RES_PROVIDER_NAME_PREFIX + model.getPackageName());
        ControlFactory ctrlFactory = new ControlFactory(resProvider, mContext);
        // Both processors get their own Handler on one shared looper, so work they post runs one
        // item at a time on that thread. The thread must already be started, since getLooper
        // returns null before that and the Handler constructor rejects a null looper.
        DisplayDataProcessor dataUpdater = new DisplayDataProcessor(mContext,
                mRenderingManager,
                resProvider,
                mCidProvider,
                mInputProcessor,
                new Handler(mExtensionIntentHandlerThread.getLooper()),
                mAhaIntentSender);

        // The inflater is keyed by the base package name, while the resource provider uses the
        // package name.
        LayoutProcessor layoutProcessor = new LayoutProcessor(mContext,
                new ExtensionLayoutInflater(model.getBasePackageName(),
                        mContext),
                mAhaIntentSender,
                new Handler(mExtensionIntentHandlerThread.getLooper()),
                mInputProcessor,
                mRenderingManager, ctrlFactory, resProvider);

        // The rendering manager and the raw intent sender are the same objects for every extension
        // this factory creates.
        return new RunningControlExtension(model,
                mRenderingManager,
                layoutProcessor,
                dataUpdater,
                mAhaIntentSender);
    }
}
