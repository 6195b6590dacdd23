/*
 * Plays MIDI tracks from ResourcePack through a fixed number of MMAPI player slots. load creates
 * and prefetches a player in a slot. requestPlay records which slot should play when its priority
 * allows. run, as a Runnable, stops the current track and starts the pending one with its loop
 * count and volume. After stop releases every slot, later loads, requests and runs do nothing. The
 * owning BaseCanvas keeps the enabled flag and is asked to update its music whenever that flag is
 * read or changed.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer implements Controllable,Runnable {
	/**
	 * Only the first call releases the players; stopped is never cleared afterwards.
	 */
	public synchronized void stop() {
        if (!stopped) {
            stopped = true;
            unload(-1);
        }
    }
    
	private BaseCanvas owner;
    
    /**
     * Sets the length of loopCounts, priorities and players.
     */
    private int playerCount;
    
    private volatile boolean stopped;
    
    /**
     * Slot waiting to start and slot now playing; -1 means none.
     */
    private int pendingIndex,currentIndex;
    
    private int[] loopCounts,priorities;
    
    /**
     * Passed to VolumeControl.setLevel, whose MMAPI range is 0 to 100.
     */
    private int volume=100;
    
    private int queuedIndex=-1,lastIndex=-1;
    
    private Player[] players;
    
    private Player currentPlayer;

    /** 是否启用音乐回放 */
    public boolean isEnabled() {
        // Each query also calls owner.updateMusic(false) before reading the flags.
        owner.updateMusic(false);
        return !stopped && owner.enabled;
    }

    public void setEnabled(boolean value) {
        // Playback stops and any request is cleared before the owner's flag flips; the owner is
        // then asked to update with true.
        if (isEnabled()!=value) {
        	stopPlayback(-1);
            owner.enabled=value;
            owner.updateMusic(true);
        }
    }

    /** 返回音频的 MIME 类型 */
    String getMimeType(byte audioCodec) {
    	// The codec byte is ignored, so every track is created as MIDI.
    	return "audio/midi";
    }

    /** 线程.播放队列中请求的音乐 */
    public synchronized void run() {
        if (isEnabled()) {

            // 请求播放, 开始播放
            int index=pendingIndex;
            // Nothing happens while disabled or when no request is pending.
            if (index>=0) {
            	Player player;

                // 停止已有的音乐
                if (currentIndex>=0) stopPlayback(0);
                // Needed when nothing was playing, because stopPlayback is then skipped.
                pendingIndex=-1;

                // 准备并播放音乐
                player=players[index];
                try {
                    // A failed prefetch or start drops the request with currentIndex left at -1; a
                    // failed rewind or loop-count call is ignored.
                    player.prefetch();
                } catch(Throwable ignore) { return; }
                try {
                	player.setMediaTime(0);
                } catch(Throwable ignore) {}
                try {
                    player.setLoopCount(loopCounts[index]);
                } catch(Throwable ignore) {}

                // 设置音量
                VolumeControl vc=(VolumeControl)player.getControl("VolumeControl");
                // Volume is reapplied on every start, when the player exposes a VolumeControl.
                if (vc!=null) vc.setLevel(volume);

                // 播放
                try {
                    player.start();
                } catch(Throwable ignore) { return; }

                // 更新播放状态
                currentIndex=index;
                currentPlayer=player;
            }
        }
    }
    
    /** 加载指定资源的音乐到指定索引的播放器 */
    public synchronized void load(int resourceIndex,int name,int loopCount,int priority) {
        // An occupied slot is unloaded first, which also stops it if it is current or pending.
        if (!stopped) {

            // 释放旧的音乐
            if (players[resourceIndex]!=null) unload(resourceIndex);

            // 准备播放指定索引的音乐
            loopCounts[resourceIndex]=loopCount;
            priorities[resourceIndex]=priority;
            // Failures are swallowed. If creation fails the slot stays null, and requestPlay
            // ignores null slots.
            try {
            	byte[] bytes;
                bytes=ResourcePack.getBytes(name);
                // name & 1023 indexes the cache byte handed to getMimeType.
                players[resourceIndex]=Manager.createPlayer(
                    new ByteArrayInputStream(bytes),
                    getMimeType(ResourcePack.cache[name&1023])
                );
                players[resourceIndex].realize();
                players[resourceIndex].prefetch();
            } catch(Throwable ignore) {}
        }
    }

    /**
     * 释放指定索引的音乐播放器.
     * 如果指定 -1, 释放所有播放器
     */
    public synchronized void unload(int resourceIndex) {
        int i;
        // -1 recurses over every slot.
        if (resourceIndex==-1) {
            for (i=0;i<playerCount;i++) unload(i);
            return;
        }
        // A slot that is current or pending is stopped and its request cleared before it is
        // closed.
        if (currentIndex==resourceIndex || pendingIndex==resourceIndex) {
        	stopPlayback(0);
        }
        if (players[resourceIndex]!=null) {
        	players[resourceIndex].close();
            players[resourceIndex]=null;
        }
    }
    
    /**
     * 请求播放音乐(在主线程), 由 run 实际播放
     * @param loopCount 未使用
     * @param priority 要播放的播放器索引
     */
    public synchronized void requestPlay(int loopCount,int priority) {
    	int prevIndex;
    	Player player;

        // 检查是否可以播放
        if (!isEnabled() || players[priority]==null || pendingIndex >= 0 && priorities[pendingIndex] > priorities[priority]) return;
        prevIndex=currentIndex;
        player=currentPlayer;
        // The request is kept when nothing is started or the playing slot's priority is at most
        // the new one. For example, playing 2 with new 3 queues, but playing 3 with new 2 is
        // dropped.
        if (player==null || player.getState()!=Player.STARTED || priorities[prevIndex]<=priorities[priority]) {
            // 记录请求播放
            pendingIndex=priority;
        }
    }
    
    /** 停止当前播放 */
    public synchronized void stopPlayback(int reset) {
    	Player player=currentPlayer;

        if (player!=null) {
            try {
                if (player.getState()==Player.STARTED) player.stop();
            } catch(Throwable ignore) {}
            currentPlayer=null;
        }
        // Both indices are cleared even when no player was set.
        pendingIndex=currentIndex=-1;
    }
    
    /**
     * 构造方法
     * @param owner 匹配的画布
     * @param playerCount 播放器的数量
     */
    public MidiPlayer(BaseCanvas owner,int playerCount) {
    	// Registers itself as the owner's midiPlayer; slots start empty and both indices at -1.
    	this.owner=owner;
        pendingIndex=currentIndex=-1;
        this.playerCount=playerCount;
        loopCounts=new int[playerCount];
        priorities=new int[playerCount];
        players=new Player[playerCount];
        owner.midiPlayer=this;
    }
}
