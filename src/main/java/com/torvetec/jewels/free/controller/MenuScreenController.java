/*
 * Links the form library to the jewel game: it builds custom widgets from layout XML, creates game
 * scenes by name, and reacts to form lifecycle events chosen by each form's widgetId. onAction
 * splits a comma-separated action string into a byte code and arguments, then opens or closes
 * forms, toggles audio, drives the board and edits the ranking. The action handler keeps the
 * acting form, the acting widget and the last game form in static fields that later actions read.
 * Loading form 1 restores persisted settings into GameConfig, and the ranking and score views read
 * those values afterwards.
 */
package com.torvetec.jewels.free.controller;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import com.torvetec.jewels.free.JewelsActivity;
import com.torvetec.jewels.free.R;
import com.torvetec.jewels.free.board.BoardScreen;
import com.torvetec.jewels.free.board.CascadeScreen;
import com.torvetec.jewels.free.board.GameBoard;
import com.torvetec.jewels.free.board.GameConfig;
import com.torvetec.jewels.free.board.ParticleLayer;
import com.torvetec.jewels.free.board.ScoreBar;
import com.torvetec.lib.TorvetecActivity;
import com.torvetec.lib.anim.AnimCache;
import com.torvetec.lib.audio.Platform;
import com.torvetec.lib.form.FormManager;
import com.torvetec.lib.form.widget.ContainerWidget;
import com.torvetec.lib.form.widget.EditNode;
import com.torvetec.lib.form.widget.FormWidget;
import com.torvetec.lib.form.widget.Widget;
import com.torvetec.lib.resource.ActionRegistry;
import com.torvetec.lib.resource.Callback;
import com.torvetec.lib.resource.TaskScheduler;
import com.torvetec.lib.xml.Renderer;

import java.util.ArrayList;
import java.util.HashMap;

public final class MenuScreenController implements Renderer, Callback {
  /**
   * Last form with widgetId 4 or 5 that raised an action. Cases 9, 13 and 14 use it to reach the
   * board while a different form, such as the menu, is raising the action.
   */
  public static FormWidget gameScene;
  /**
   * Widget that raised the current action. Cases 3, 15, 20 and 21 change its image.
   */
  private static Widget sourceWidget;
  /**
   * Form that raised the current action. Cases 7, 8, 13, 20 and 21 branch on its widgetId or look
   * up its child widgets.
   */
  private static FormWidget currentScene;

  private HashMap timerCodes = new HashMap();

  @Override
  public final Widget inflate(ContainerWidget parent, XmlResourceParser parser) {
    ContainerWidget widget = null;
    String className = parser.getAttributeValue(null, "class");
    if ((className != null) && (className.length() > 0)) {
      if (className.equals("ProgressBar"))
        widget = new ScoreBar(parent);
      else if (className.equals("TouchMove"))
        widget = new ParticleLayer();
    }
    return widget;
  }

  @Override
  public final void onFormActivated(FormWidget form) {
  }

  @Override
  public final void onFormLoaded(FormWidget form) {
    // Forms 1 and 2 show the audio button states, forms 4 and 5 start their board, form 6 shows
    // the final score and form 8 fills the ranking table.
    switch (form.widgetId) {
      case 1:
      case 2:
        if (Platform.musicEnabled) {
          // The image numbers pair with the flags exactly as in onAction: musicEnabled gives 32/61
          // and soundEnabled gives 31/60. Changing one side without the other makes a button show
          // the wrong state.
          form.findByName("btn_music").setImage(32);
        } else {
          form.findByName("btn_music").setImage(61);
        }
        if (Platform.soundEnabled) {
          form.findByName("btn_sound").setImage(31);
        } else {
          form.findByName("btn_sound").setImage(60);
        }
        break;
      case 4:
        ((BoardScreen) form).startGame();
        break;
      case 5:
        ((GameBoard) form).startGame();
        break;
      case 6:
        form.findByName("label_score").label.setText(String.valueOf(GameConfig.finalScore));
        break;
      case 8:
        // If rankingMode is neither "local" nor "global", the buttons and labels are left as they
        // are.
        if (GameConfig.rankingMode.equals("local")) {
          form.findByName("btn_local").setImage(71);
          form.findByName("btn_global").setImage(74);

          ArrayList list = GameConfig.localRanking;
          // Labels are numbered from 1 and list entries from 0, hence get(i - 1). With the five
          // default entries this fills rows 1 to 5.
          byte i = 1;
          while (i <= list.size()) {
            form.findByName("label_rank" + i).label.setText(String.valueOf(i));
            String[] entry = (String[]) list.get(i - 1);
            form.findByName("label_name" + i).setText(entry[0]);
            form.findByName("label_score" + i).label.setText(entry[1]);
            i += 1;
          }
        } else if (GameConfig.rankingMode.equals("global")) {
          form.findByName("btn_local").setImage(72);
          form.findByName("btn_global").setImage(73);
          // The global view shows placeholder names with a score of 1 and does not read
          // localRanking.
          for (int i = 1; i <= 5; i++) {
            form.findByName("label_rank" + i).label.setText(String.valueOf(i));
            form.findByName("label_name" + i).setText("player" + i);
            form.findByName("label_score" + i).label.setText(String.valueOf(1));
          }
        }
        break;
      default:
        break;
    }
  }

  @Override
  public final FormWidget createScene(String scene, String layout) {
      try {
          if (scene.compareTo("Classic") == 0) {
              return (FormWidget) Widget.parseInto(new BoardScreen(), layout);
          } else if (scene.compareTo("Bomb") == 0) {
              return (FormWidget) Widget.parseInto(new GameBoard(), layout);
          } else if (scene.compareTo("Prop") == 0) {
              return (FormWidget) Widget.parseInto(new CascadeScreen(), layout);
          }
      } catch (Exception e) {
          e.printStackTrace();
      }
      return null;
  }
  
	@Override
	public final void onFormResumed(FormWidget node) {
		// Repeats the display work of onFormLoaded, adds audio resumption, and rebuilds the
		// ranking rows whenever form 8 comes back to the top.
		switch (node.widgetId) {
		default:
			break;
		case 4:
		case 5:
			TaskScheduler.resume();
			Platform.resumeMusic();
			break;
		case 1:
			if (Platform.musicEnabled) {
				node.findByName("btn_music").setImage(32);
			} else {
				node.findByName("btn_music").setImage(61);
			}

			if (Platform.soundEnabled) {
				node.findByName("btn_sound").setImage(31);
			} else {
				node.findByName("btn_sound").setImage(60);
			}

			// Coming back to the main menu after another track was played, such as a game track,
			// restarts the main track. Otherwise the paused main track continues from where it
			// stopped.
			if (Platform.isCurrentSource(Integer.valueOf(R.raw.main))) {
				Platform.resumeMusic();
			} else {
				Platform.play(Integer.valueOf(R.raw.main),
						(byte) 2);
				Platform.startLooping();
			}
			break;
		case 8:
			Platform.resumeMusic();

			if (GameConfig.rankingMode.equals("local")) {
				node.findByName("btn_local").setImage(71);
				node.findByName("btn_global").setImage(74);
				ArrayList list = GameConfig.localRanking;
				byte i = 1;
				while (i <= list.size()) {
					node.findByName("label_rank" + i).label.setText(
							String.valueOf(i));
					String[] strings = (String[]) list.get(i - 1);
					node.findByName("label_name" + i).setText(strings[0]);
					node.findByName("label_score" + i).label
							.setText(strings[1]);
					i += 1;
				}

			} else if (GameConfig.rankingMode.equals("global")) {
				node.findByName("btn_local").setImage(72);
				node.findByName("btn_global").setImage(73);

				int i = 1;
				while (i <= 5) {
					node.findByName("label_rank" + i).label
							.setText(String.valueOf(i));
					node.findByName("label_name" + i).setText("player" + i);
					node.findByName("label_score" + i).label.setText("" + 1);
					i++;
				}

			}

			break;

		case 6:
			Platform.resumeMusic();
			node.findByName("label_score").label.setText(String.valueOf(GameConfig.finalScore));
			break;
		}
	}

	@Override
	public final void onFormClosed(FormWidget form) {
		// Forms 3, 7 and 8 free animation category 4. The game forms instead stop music, cancel
		// scheduled tasks and free category 1.
		switch (form.widgetId) {
		default:
			break;
		case 3:
			AnimCache.clearCategory(4);
			break;
		case 7:
			AnimCache.clearCategory(4);
			break;
		case 4:
		case 5:
			// Leaving a game scene stops music and cancels scheduled tasks. onFormResumed for 4
			// and 5 resumes both when the scene is back on top.
			Platform.stopMusic();
			
			TaskScheduler.cancel();
			AnimCache.clearCategory(1);
			break;
		case 8:
			AnimCache.clearCategory(4);
			break;
		}
	}

  @Override
  public final void onTimerTick(short timerId) {
	  if (this.timerCodes.containsKey(timerId))
		  ((Byte) this.timerCodes.get(timerId)).byteValue();
  }

  @Override
  @SuppressWarnings({"deprecation", "unchecked"})
  public final void onFormLoading(FormWidget form)
  {
    // Runs per-form setup before a form is shown: animation loading for the loading, help and game
    // forms, and restoring persisted state for form 1.
    switch (form.widgetId)
    {
    default:
      break;
    case 3:
      AnimCache.loadAnim("loading", 4);
      break;
    case 1:
          // Each stored key follows the same pattern: read it into GameConfig if present, or write
          // the default so later starts find it.
          if (ActionRegistry.hasStored("c_m_l"))
              GameConfig.stageIndex = 
                  ((Byte) ActionRegistry.getStored("c_m_l")).byteValue();
          else {
              GameConfig.stageIndex = 1;
              ActionRegistry.putStored("c_m_l", 
                  Byte.valueOf(GameConfig.stageIndex));
          }

          if (ActionRegistry.hasStored("b_m_l"))
              GameConfig.lastStage = 
                  ((Byte) ActionRegistry.getStored("b_m_l")).byteValue();
          else {
              GameConfig.lastStage = 1;
              ActionRegistry.putStored("b_m_l", 
                  Byte.valueOf(GameConfig.lastStage));
          }

          // The default first element is a %-separated record. Case 16 reads its first field, so
          // "0" opens Classic and "1" opens Bomb.
          GameConfig.savedState = new String[2];
          if (ActionRegistry.hasStored("l_g_s"))
              GameConfig.savedState = ((String[]) ActionRegistry
                      .getStored("l_g_s"));
          else {
              GameConfig.savedState[0] = ("0%" + 1 + "%0" + "%-1" + "%-1");
              GameConfig.savedState[1] = "null";
              ActionRegistry.putStored("l_g_s",
                      GameConfig.savedState);
          }

          if (ActionRegistry.hasStored("r_l"))    
              GameConfig.localRanking = (ArrayList) ActionRegistry
                      .getStored("r_l");
          else {
                  GameConfig.localRanking = new ArrayList();

                  // Each row needs its own array because case 17 overwrites rows in place. A
                  // single shared array would make all five rows change together.
                  String[] a = new String[]{"Noname", "" + 0};
                  String[] b = new String[]{"Noname", "" + 0};
                  String[] c = new String[]{"Noname", "" + 0};
                  String[] d = new String[]{"Noname", "" + 0};
                  String[] e = new String[]{"Noname", "" + 0};
                  GameConfig.localRanking.add(a);
                  GameConfig.localRanking.add(b);
                  GameConfig.localRanking.add(c);
                  GameConfig.localRanking.add(d);
                  GameConfig.localRanking.add(e);

                  ActionRegistry.putStored("r_l", GameConfig.localRanking);
          }

          if (ActionRegistry.hasStored("b_s"))
              GameConfig.bestScore = 
                  ((Long) ActionRegistry.getStored("b_s")).longValue();
          else {
              GameConfig.bestScore = 0L;
              ActionRegistry.putStored("b_s", 
                  Long.valueOf(GameConfig.bestScore));
          }

          if (ActionRegistry.hasStored("r_m"))
              GameConfig.rankingMode = 
                  ((String) ActionRegistry.getStored("r_m"));
          else {
              GameConfig.rankingMode = "local";
              ActionRegistry.putStored("r_m", GameConfig.rankingMode);
          }
          
          if(ActionRegistry.hasStored("i_m")){
          	GameConfig.skipPrompt = ((Boolean) ActionRegistry.getStored("i_m"));
          }else{
          	GameConfig.skipPrompt = false;
              ActionRegistry.putStored("i_m", GameConfig.skipPrompt);
          }

          // Per-session flags are reset on every load of form 1, whatever was stored.
          GameConfig.finalScore = 0L;
          GameConfig.hasSave = false;
          GameConfig.flagJ = false;
          FormManager.loadUiCache();
          // Starts the main track looping. onFormResumed for form 1 only restarts it when a
          // different source is current.
          Platform.play(Integer.valueOf(R.raw.main), (byte)2);
          Platform.startLooping();
      break;
    case 4:
    {
      Platform.play(Integer.valueOf(R.raw.classic), (byte)2);
      Platform.startLooping();
      // Cases 4 and 5 load the same 16 animations into category 4 and differ only in the music
      // track they play.
      String[] anims = { "zimu_a", "zimu_b", "zimu_c", "zimu_k", "zimu_m", "zimu_p", "zimu_w", "zimu_xx", "tishidianzhen", "shandian", "heidong", "texiao", "combo", "comboshuzi", "levelup", "gameover" };
      for (int i = 0; i < anims.length; i++)
      {
        AnimCache.loadAnim(anims[i], 4);
      }
      break;
    }
    case 5:
    {
      Platform.play(Integer.valueOf(R.raw.bomb), (byte)2);
      Platform.startLooping();
      String[] anims = { "zimu_a", "zimu_b", "zimu_c", "zimu_k", "zimu_m", "zimu_p", "zimu_w", "zimu_xx", "tishidianzhen", "shandian", "heidong", "texiao", "combo", "comboshuzi", "levelup", "gameover" };
      int i = 0;
      while (i < anims.length)
      {
        AnimCache.loadAnim(anims[i], 4);
        i++;
      }
      break;
    }
    case 7:
      AnimCache.loadAnim("help", 4);
      break;
    }
  }

  @Override
  public final void onAction(FormWidget form, Widget widget, String action)
  {
    byte code;
    // These fields are set before the action string is parsed, so even an action that fails to
    // parse updates them.
    sourceWidget = widget;
    currentScene = form;
    if ((form.widgetId == 4) || (form.widgetId == 5))
      gameScene = form;
    int comma = action.indexOf(',');
    // the action code comes before the first comma, its arguments after it
    try
    {
      // With no comma, the whole string is the code. substring(comma + 1) is then substring(0),
      // so the argument array holds the code string itself. "2,Bomb,bomb" gives code 2 and
      // arguments ["Bomb","bomb"].
      if (comma == -1)
        code = Byte.parseByte(action);
      else
        code = Byte.parseByte(action.substring(0, comma));
    }
    catch (Exception e)
    {
      // A code that is not a number, or lies outside the byte range -128..127 (for example "300"),
      // is printed and the whole action is ignored.
      e.printStackTrace();
      return;
    }
    String[] args;
    try
    {
      // String.split drops trailing empty strings. Case 1 treats any second argument as true,
      // whatever its text, so "1,menu,x" calls close("menu", true).
      args = action.substring(comma + 1).split(",");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return;
    }
    switch (code)
    {
    case 0:
      FormManager.open(args[0]);
      break;
    case 1:
      FormManager.close(args[0], args.length > 1);
      break;
    case 2:
      FormManager.open(args[0], args[1]);
      break;
    case 3:
      // Toggles the music flag and swaps the button image, using the same image pairs as
      // onFormLoaded.
      if (Platform.musicEnabled) {
        sourceWidget.setImage(61);
        Platform.setMusicEnabled(false);
      } else {
        sourceWidget.setImage(32);
        Platform.setMusicEnabled(true);
      }
      break;
    case 4:
    {
      // Names in the first argument and bytes in the second are both colon-separated and paired by
      // index. "4,a:b,4:1" loads "a" with 4 and "b" with 1.
      String[] frameCounts = args[1].split(":");
      String[] names = args[0].split(":");
      for (int j = 0; j < names.length; j++) {
        AnimCache.loadAnim(names[j], Byte.parseByte(frameCounts[j]));
      }
      break;
    }
    case 5:
      TorvetecActivity.gameView.handleCommand(1, 0);
      break;
    case 7:
      // Pauses the board of the current form when it is form 4 or form 5. Any other form is
      // ignored.
      if (currentScene.widgetId == 4) {
        ((BoardScreen) currentScene).setPaused(true);
      }
      if (currentScene.widgetId == 5) {
        ((GameBoard) currentScene).setPaused(true);
      }
      break;
    case 8:
      // Asks the current board to look for a move, passing true, for forms 4 and 5 only.
      if (currentScene.widgetId == 4) {
        ((BoardScreen) currentScene).findMove(true);
      }
      if (currentScene.widgetId == 5) {
        ((GameBoard) currentScene).findMove(true);
      }
      break;
    case 9:
      // Destroys the remembered board. gameScene itself is not cleared, so it still refers to that
      // form.
      if (gameScene != null) {
        if (gameScene.widgetId == 4) {
          ((BoardScreen) gameScene).onDestroy();
        } else if (gameScene.widgetId == 5) {
          ((GameBoard) gameScene).onDestroy();
        }
      }
      break;
    case 12:
      TorvetecActivity.gameView.handleCommand(4, 0);
      break;
    case 13:
      // From form 2 this closes the menu and resets the board. From form 6 it removes the name
      // text field from the activity layout and opens a new Bomb scene.
      if (currentScene.widgetId == 2) {
        FormManager.close("menu", true);
        if (gameScene != null) {
          if (gameScene.widgetId == 4) {
            ((BoardScreen) gameScene).resetGame();
          } else if (gameScene.widgetId == 5) {
            ((GameBoard) gameScene).resetGame();
          }
        }
      } else if (currentScene.widgetId == 6) {
        TorvetecActivity.layout.removeView(EditNode.editText);
        FormManager.open("Bomb", "bomb");
      }
      break;
    case 14:
      // Closes the menu and resumes the remembered board.
      FormManager.close("menu", true);
      if (gameScene != null) {
        if (gameScene.widgetId == 4) {
          ((BoardScreen) gameScene).resumeGame();
        } else if (gameScene.widgetId == 5) {
          ((GameBoard) gameScene).resumeGame();
        }
      }
      break;
    case 15:
      if (Platform.soundEnabled) {
        sourceWidget.setImage(60);
        Platform.setSoundEnabled(false);
      } else {
        sourceWidget.setImage(31);
        Platform.setSoundEnabled(true);
      }
      break;
    case 16:
    {
      GameConfig.hasSave = true;
      // Marks that a save is being continued, then opens the mode named by the first field of the
      // stored record.
      String[] stateParts = GameConfig.savedState[0].split("%");
      if (stateParts[0].equals(String.valueOf(0))) {
        FormManager.open("Classic", "classic");
      } else if (stateParts[0].equals(String.valueOf(1))) {
        FormManager.open("Bomb", "bomb");
      }
      break;
    }
    case 17:
    {
      long score = GameConfig.finalScore;
      currentScene.findByName("textbox_name");
      String input = EditNode.editText.getText().toString();
      // Names longer than four characters are cut to four, and an empty entry becomes "Player".
      // For example, "Alexander" becomes "Alex".
      String playerName = input.length() > 4 ? input.substring(0, 4)
          : !input.equals("") && input != null ? input : "Player";
      ArrayList list = GameConfig.localRanking;
      // insert the score at its place in the ranking, shifting lower entries down
      byte pos = 0;
      // Skips entries whose score is at least the new score, so ties rank below older entries. At
      // the first lower entry, rows below it shift down one place and the last row drops off.
      // Scores 500,300,200,0,0 plus 250 stop at position 2 and give 500,300,250,200,0. A score no
      // higher than any row changes nothing.
      while (pos < list.size()) {
        if (score <= Integer.parseInt(((String[]) list.get(pos))[1])) {
          pos++;
          continue;
        }
        for (byte k = (byte) (list.size() - 1); k > pos; k--) {
          ((String[]) list.get(k))[0] = ((String[]) list.get(k - 1))[0];
          ((String[]) list.get(k))[1] = ((String[]) list.get(k - 1))[1];
        }
        ((String[]) list.get(pos))[0] = playerName;
        ((String[]) list.get(pos))[1] = String.valueOf(score);
        break;
      }
      GameConfig.localRanking = list;
      // Stores the ranking, switches to the local view, shows the ranking form and closes the
      // failure form.
      ActionRegistry.putStored("r_l", GameConfig.localRanking);
      GameConfig.saveRankingMode("local");
      FormManager.open("ranking");
      FormManager.close("bobmfailed", true);
      break;
    }
    case 18:
    {
      // Records that the rating prompt has been answered, stores that flag, and opens the store
      // page through a VIEW intent.
      FormManager.close("pingfenjiemian", true);
      GameConfig.skipPrompt = true;
      ActionRegistry.putStored("i_m", GameConfig.skipPrompt);
      Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.torvetec.jewels.free");
      Intent intent = new Intent("android.intent.action.VIEW", uri);
      TorvetecActivity.instance.startActivity(intent);
      break;
    }
    case 19:
    {
      // Closes the pop-up and opens the other store page, without changing skipPrompt.
      FormManager.close("tanchu12", true);
      Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.torvetec.jewels");
      Intent intent = new Intent("android.intent.action.VIEW", uri);
      TorvetecActivity.instance.startActivity(intent);
      break;
    }
    case 20:
    {
      // The acting widget is the local button. This marks it as active, dims the global button,
      // stores "local" and refills the rows from localRanking.
      sourceWidget.setImage(71);
      currentScene.findByName("btn_global").setImage(74);
      GameConfig.saveRankingMode("local");
      ArrayList list = GameConfig.localRanking;
      for (byte i = 1; i <= list.size(); i++) {
        currentScene.findByName("label_rank" + i).label.setText(String.valueOf(i));
        String[] strings = (String[]) list.get(i - 1);
        currentScene.findByName("label_name" + i).setText(strings[0]);
        currentScene.findByName("label_score" + i).label.setText(strings[1]);
      }
      break;
    }
    case 21:
      // Marks the global button as active and fills five fixed rows. localRanking is left
      // untouched.
      sourceWidget.setImage(73);
      currentScene.findByName("btn_local").setImage(72);
      GameConfig.saveRankingMode("global");
      for (int i = 1; i <= 5; i++) {
        currentScene.findByName("label_rank" + i).label.setText(String.valueOf(i));
        currentScene.findByName("label_name" + i).setText("player" + i);
        currentScene.findByName("label_score" + i).label.setText(String.valueOf(1));
      }
      break;
    case 22:
      // The name text field is removed before the rating form opens, so it no longer sits over the
      // new form.
      TorvetecActivity.layout.removeView(EditNode.editText);
      FormManager.open("pingfenjiemian");
      break;
    case 23:
      // Cases 23 and 24 start a fresh game with hasSave false, whereas case 16 sets it true to
      // continue a save.
      GameConfig.hasSave = false;
      FormManager.open("Classic", "classic");
      break;
    case 24:
      GameConfig.hasSave = false;
      FormManager.open("Bomb", "bomb");
      break;
    case 25:
      FormManager.close("exit", true);
      break;
    default:
      break;
    }
  }
  
}
