/*
 * Keeps the state an interview on the device needs beyond the engine session: the interview fence
 * and the one before it, the pending-submit flag, seed data, and screen input that has not been
 * submitted. snapshotSession writes all of it into the checkpoint's app data, and
 * restoreFromCheckpoint reads it back after the superclass has restored the session. The
 * unsubmitted values and images are held only until the page asks for them once. A submit is
 * recorded as pending elsewhere and is then ended by exactly one of completeSubmit or
 * rollbackSubmit, which relies on setInterviewFence having kept the earlier fence.
 */
package com.oracle.determinations.mobile.platform.controller.local;

import com.oracle.determinations.connector.core.CheckpointUtils;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.web.common.controller.SubmitDataCache;
import com.oracle.determinations.interview.web.v2_0.controller.InterviewAuthentication;
import com.oracle.determinations.mobile.platform.app.MobileApplicationContext;
import com.oracle.determinations.mobile.platform.util.BeanUtils;
import com.oracle.determinations.mobile.platform.util.FileResourceUtils;
import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The session context of an interview on the device, for both interview pages. A snapshot is a
 * checkpoint of the session at its current goal; it can also keep the values entered on the
 * classic page's screen but not yet submitted, which the page shows again once the snapshot is
 * resumed. A submit stays pending until the assessment is uploaded: completeSubmit then moves the
 * interview past the submit screen, rollbackSubmit lets it be submitted again.
 */
public class August2016MobileSessionContext extends AbstractMobileSessionContext
{
  /**
   * Key shared by snapshotSession and restoreFromCheckpoint, so both must use the same string or
   * resumed snapshots lose their unsubmitted values.
   */
  private static final String UNSUBMITTED_VALUES_KEY = "UnsubmittedScreenValues";
  private static final String UNSUBMITTED_IMAGES_KEY = "UnsubmittedImages";

  /** Values and images entered but not submitted, as loaded with a resumed snapshot. */
  private Map<String, String> loadedUnsubmittedScreenValues;
  /**
   * Control id to the file paths toFilePath produced for that control's unsubmitted images.
   */
  private Map<String, List<String>> loadedUnsubmittedImageMetadata;

  /** What was entered on the screen shown, kept while the screen is shown again. */
  private SubmitDataCache tempSubmitData;

  public August2016MobileSessionContext(MobileApplicationContext appContext)
  {
    super(appContext);
  }

  /**
   * A checkpoint of the session at its current goal. With unsubmitted values, what the classic
   * page's screen holds but has not submitted goes into it as well.
   */
  public byte[] snapshotSession(boolean includeUnsubmittedValues)
  {
    // The checkpoint is taken at the goal the session is currently working towards, rebuilt from
    // the stored goal state.
    InterviewGoal goal = InterviewGoal.getGoalFromState(session, currentGoalState);

    // The keys generateCheckpoint writes, read back by restoreFromCheckpoint
    JSONObject appData = new JSONObject();
    // Visited screens and the current fence go in through the shared helper, so the core keys
    // match what other checkpoint readers expect.
    CheckpointUtils.writeCoreAppData(appData, session.getVisitedScreens(), interviewFence);
    // A missing earlier fence or missing seed data is stored as JSON null rather than left out, so
    // the key is always present in the snapshot.
    appData.put("PreviousInterviewFence",
      previousInterviewFence == null ? JSONObject.NULL : previousInterviewFence);
    // The pending flag travels with the snapshot, so a resumed interview still knows its submit
    // has not been uploaded.
    appData.put("HasPendingSubmit", hasPendingSubmit);
    appData.put("SeedData", seedData == null ? JSONObject.NULL : seedData);

    // Only the classic page keeps unsubmitted input here; a JSON interview snapshot never carries
    // these two keys.
    if (includeUnsubmittedValues && !session.useJSONInterview())
    {
      try
      {
        // Each call's JSON text is parsed separately, so if the values succeed and the images
        // fail, the snapshot holds the values without the images.
        appData.put(UNSUBMITTED_VALUES_KEY, new JSONObject(BeanUtils.getAugust2016InterviewPage().getUnsubmittedScreenValuesAsJSON()));
        appData.put(UNSUBMITTED_IMAGES_KEY, new JSONObject(BeanUtils.getAugust2016InterviewPage().getUnsubmittedImageAttachmentsAsJSON()));
      }
      catch (Exception ex)
      {
        // The snapshot is still taken, only without what the page had not submitted.
        Log.severe(this, ex);
      }
    }
    // The session serialises the goal and app data into the checkpoint bytes returned to the
    // caller.
    return session.createCheckpoint(goal, appData);
  }

  /**
   * Also picks up the unsubmitted values and images a snapshot holds.
   */
  @Override
  public RestoredSession restoreFromCheckpoint(InterviewRulebase rulebase, String locale, InputStream checkpoint,
                                               Map<String, String> resumeParams, InterviewAuthentication auth)
  {
    RestoredSession restored = super.restoreFromCheckpoint(rulebase, locale, checkpoint, resumeParams, auth);
    // The extra keys are read only from a restore that reported no errors; a failed restore is
    // returned untouched.
    if (restored.getErrors().isEmpty())
    {
      JSONObject appData = restored.getAppData();
      if (appData.has(UNSUBMITTED_VALUES_KEY))
      {
        JSONObject values = appData.getJSONObject(UNSUBMITTED_VALUES_KEY);
        loadedUnsubmittedScreenValues = new HashMap<String, String>();
        for (String key : values.keySet())
        {
          // A JSON null stays a Java null, and any other value becomes its string form, so a
          // stored number 3 is handed to the page as "3".
          loadedUnsubmittedScreenValues.put(key, values.isNull(key) ? null : String.valueOf(values.get(key)));
        }
      }
      if (appData.has(UNSUBMITTED_IMAGES_KEY))
      {
        JSONObject images = appData.getJSONObject(UNSUBMITTED_IMAGES_KEY);
        loadedUnsubmittedImageMetadata = new HashMap<String, List<String>>();
        for (String controlId : images.keySet())
        {
          List<String> paths = new ArrayList<String>();
          JSONArray files = images.getJSONArray(controlId);
          for (int i = 0; i < files.length(); i++)
          {
            // Each stored entry is turned into something the page can open, for example "sig1"
            // becomes "sig1.png".
            paths.add(toFilePath(files.getString(i)));
          }
          loadedUnsubmittedImageMetadata.put(controlId, paths);
        }
      }
    }
    return restored;
  }

  /**
   * A photo is kept as the URI of its file, a signature by its id; the page reads the photo's file
   * and finds the signature by its file name, "&lt;id&gt;.png".
   */
  private static String toFilePath(String file)
  {
    if (file.startsWith("file:"))
    {
      // A file URI such as "file:/data/photo.jpg" becomes the plain path "/data/photo.jpg".
      return new File(java.net.URI.create(file)).getPath();
    }
    // An id already ending in ".png" is kept as is, so "sig1.png" does not become "sig1.png.png".
    return file.endsWith(".png") ? file : file + ".png";
  }

  /**
   * The data of the pending submit stays in the session; the interview stays on the submit screen,
   * and the fence goes back to where it was before the submit.
   */
  public void rollbackSubmit()
  {
    hasPendingSubmit = false;
    // Only one step back is possible: after fences A then B, a rollback returns to A, and
    // previousInterviewFence still holds A afterwards.
    interviewFence = previousInterviewFence;
  }

  /**
   * The submit reached the hub: the interview page moves on past the submit screen.
   */
  public void completeSubmit()
  {
    hasPendingSubmit = false;
    // The page bean that finishes the submit is chosen by the same JSON-interview test
    // snapshotSession uses.
    if (session.useJSONInterview())
    {
      BeanUtils.getInterviewPage().completeAsynchronousSubmit();
    }
    else
    {
      BeanUtils.getAugust2016InterviewPage().completeAsynchronousSubmit();
    }
  }

  /**
   * Keeps the fence the screen had before, for rollbackSubmit.
   */
  @Override
  public void setInterviewFence(String screenId)
  {
    // Every call shifts the fence, even with the same id: setting A, B, then C leaves B as the
    // earlier fence, so only the last change can be rolled back.
    previousInterviewFence = interviewFence;
    interviewFence = screenId;
  }

  /**
   * The interview runs inside the app, not under a web context.
   */
  public String getVirtualContextPath()
  {
    return "";
  }

  public String getContextPath()
  {
    return "";
  }

  public String getRulebaseStaticResourcesPath()
  {
    // Static resources are located by the rulebase identifier rather than by its name.
    return FileResourceUtils.getRulebaseStaticResourcesPath(session.getRulebase().getIdentifier());
  }

  /**
   * Where the interview's rulebase resources are written for the page, as a URI.
   */
  public String getResourcesURI()
  {
    // Unless a directory was set, the path is the resources root, then the rulebase name, then the
    // locale, for example a rulebase "Benefits" in locale "en-US" gives root/Benefits/en-US,
    // returned as a file URI.
    String path = resourcesDirectoryPath != null ? resourcesDirectoryPath
      : FileResourceUtils.getResourcesPath() + File.separator + session.getRulebase().getName() + File.separator + session.getLocale();
    return new File(path).toURI().toString();
  }

  public String getAttachmentsPath()
  {
    // Attachments go to the shared temporary directory for session attachments, not to a directory
    // for each interview.
    return FileResourceUtils.getTempSessionAttachmentsPath();
  }

  /**
   * The unsubmitted screen values a resumed snapshot held, control id to value; handed out once,
   * for the first screen shown after the resume. Null if there are none.
   */
  public Map getLoadedSessionUnsubmittedScreenValues()
  {
    Map<String, String> values = loadedUnsubmittedScreenValues;
    loadedUnsubmittedScreenValues = null;
    return values;
  }

  /**
   * The unsubmitted images a resumed snapshot held, control id to file paths; handed out once.
   */
  public Map<String, List<String>> getLoadedUnsubmittedImageMetadata()
  {
    Map<String, List<String>> images = loadedUnsubmittedImageMetadata;
    loadedUnsubmittedImageMetadata = null;
    return images;
  }

  public SubmitDataCache getTempSubmitData()
  {
    return tempSubmitData;
  }

  public void setTempSubmitData(SubmitDataCache tempSubmitData)
  {
    this.tempSubmitData = tempSubmitData;
  }
}
