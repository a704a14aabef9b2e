/*
 * Lists either stored sessions or discovered LAN peers in one RecyclerView, switching by whichever
 * setter was called last, and drives a LAN session transfer from each row's button. A session
 * row's button starts discovery listening and a SyncSocket server; a peer row's button connects a
 * SyncSocket client to that peer. Socket callbacks post messages to a Handler that opens and
 * closes dialogs. On the sending side, the confirm dialog loads the pending session, its candidate
 * and its form files from the database and sends it over the connection. onClick tells the two
 * button kinds apart only by the labels bindItem sets, so those strings must stay in step.
 */
package com.telvolin.mtsonline.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.model.HostAddress;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.util.AlertUtils;
import com.telvolin.mtsonline.util.ConsoleLog;
import com.telvolin.mtsonline.util.LanDiscovery;
import com.telvolin.mtsonline.util.PrefUtil;
import com.telvolin.mtsonline.util.SyncSocket;
import com.telvolin.mtsonline.widget.MessageDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

public class SessionListAdapter extends RecyclerView.Adapter<SessionListAdapter.ItemViewHolder> implements View.OnClickListener {

    Context context;
    /**
     * One connection per adapter: each connect or transfer click replaces it, and the dialog
     * cancel buttons stop whichever one is current.
     */
    SyncSocket connection;
    LanDiscovery sender;

    List<Session> sessions;
    List<HostAddress> udpPeers;
    boolean sessionMode = true;
    /**
     * Static, so shared by every adapter instance; set when a peer joins the server and cleared
     * when that connection closes or the confirm dialog is dismissed.
     */
    static Session pendingSession;

    /**
     * Messages come from socket callbacks; posting them through this Handler runs the dialog work
     * on the looper of the thread that created the adapter.
     */
    Handler handler = new Handler() {
        // Each message kind toggles this single dialog: with none showing it opens one, otherwise
        // it dismisses it, so messages are expected in open/close pairs.
        MessageDialog dialog;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Client side: posted on both heartbeat and close of the connection to a peer.
                case 0:
                    if (dialog == null) {
                        dialog = AlertUtils.showSingleAlert(context, "接入成功，等待传输", "取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                connection.stop();
                            }
                        });
                    } else {
                        dialog.dismiss();
                        dialog = null;
                    }
                    break;
                // Server side: posted after a peer joins; the send button reads pendingSession
                // when clicked, not when the dialog opens.
                case 1:
                    if (dialog == null) {
                        dialog = AlertUtils.showConfirmDialog(context, "已接入其他考试机，是否转移当前数据？", "发送", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (pendingSession != null) {
                                    TestonlineDatabase db = TestonlineDatabase.getInstance(context);
                                    // The three database loads all run before sendSession, so the
                                    // session is sent only after its candidate and form files are
                                    // loaded.
                                    db.loadSession(pendingSession);
                                    db.loadCandidate(pendingSession);
                                    db.loadFormFiles(pendingSession);
                                    connection.sendSession(pendingSession);
                                }
                            }
                        }, "取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                connection.stop();
                            }
                        });
                    } else {
                        dialog.dismiss();
                        dialog = null;
                        // Clearing here means a later send click finds no session and sends
                        // nothing.
                        pendingSession = null;
                    }
                    break;
            }
        }
    };

    public SessionListAdapter(Context context) {
        super();
        this.context = context;
    }

    /**
     * Switches to session mode; call refresh afterwards so the count and rows follow the new list.
     */
    public void setSessions(List<Session> sessions) {
        sessionMode = true;
        this.sessions = sessions;
    }

    /**
     * Switches to peer mode; as with sessions, refresh must follow.
     */
    public void setUdpPeers(List<HostAddress> udpPeers) {
        sessionMode = false;
        this.udpPeers = udpPeers;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.candidateinfolist_item, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * In session mode the text holds code, test name, sponsor, candidate name and number, each
     * ended by CRLF, then one status line; the same text goes into the button tag and later
     * becomes the discovery payload.
     */
    public void bindItem(ItemViewHolder holder, int position) {
        if (sessionMode) {
            Session session = sessions.get(position);
            StringBuffer buffer = new StringBuffer();
            buffer.append("考试识别码:" + session.getSessionCode());
            buffer.append("\r\n");
            buffer.append("考试名称:" + session.getTestName());
            buffer.append("\r\n");
            buffer.append("考试单位:" + session.getSponsor());
            buffer.append("\r\n");
            buffer.append("考生姓名:" + session.getCandidate().getDisplayName());
            buffer.append("\r\n");
            buffer.append("考生考生号:" + session.getCandidate().getCandidateNumber());
            buffer.append("\r\n");
            holder.actionButton.setOnClickListener(this);
            holder.actionButton.setText("局域网转移");
            // Status 1792 and 2560 use circle_01 and hide the button; every other value uses
            // circle_02 and shows it. A value not named in the last branch adds no status line.
            if (session.getCandidate().getStatus() == 1792) {
                holder.rootView.setBackgroundColor(context.getResources().getColor(R.color.circle_01));
                holder.actionButton.setVisibility(View.GONE);
                buffer.append("考生状态:考试已完成");
            } else if (session.getCandidate().getStatus() == 2560) {
                holder.rootView.setBackgroundColor(context.getResources().getColor(R.color.circle_01));
                holder.actionButton.setVisibility(View.GONE);
                buffer.append("考生状态:考试已判分");
            } else if (session.getCandidate().getStatus() == 2304 || session.getCandidate().getStatus() == 2048) {
                holder.rootView.setBackgroundColor(context.getResources().getColor(R.color.circle_02));
                holder.actionButton.setVisibility(View.VISIBLE);
                if (session.getCandidate().getStatus() == 2304) {
                    buffer.append("考生状态:判分失败");
                } else {
                    buffer.append("考生状态:判分中");
                }
            } else if (session.getCandidate().getStatus() == 1536) {
                holder.rootView.setBackgroundColor(context.getResources().getColor(R.color.circle_02));
                holder.actionButton.setVisibility(View.VISIBLE);
                buffer.append("考生状态:交卷失败");
            } else {
                holder.rootView.setBackgroundColor(context.getResources().getColor(R.color.circle_02));
                holder.actionButton.setVisibility(View.VISIBLE);
                if (session.getCandidate().getStatus() == 0) {
                    buffer.append("考生状态:默认状态");
                } else if (session.getCandidate().getStatus() == 512) {
                    buffer.append("考生状态:考试结束");
                } else if (session.getCandidate().getStatus() == 16) {
                    buffer.append("考生状态:考试进行中");
                } else if (session.getCandidate().getStatus() == 32) {
                    buffer.append("考生状态:考试暂停");
                } else if (session.getCandidate().getStatus() == 5) {
                    buffer.append("考生状态:考试等待中");
                } else if (session.getCandidate().getStatus() == 1280) {
                    buffer.append("考生状态:考试初始化");
                }
            }

            // The tag keeps the session and its text together for onClick.
            holder.actionButton.setTag(new SessionTag(session, buffer.toString()));
            holder.infoText.setText(buffer.toString());
        } else {
            // Peer mode: the tag holds the HostAddress itself, read back in onClick.
            HostAddress address = udpPeers.get(position);
            holder.infoText.setText(address.getText());
            holder.rootView.setBackgroundColor(context.getResources().getColor(R.color.circle_02));
            holder.actionButton.setOnClickListener(this);
            holder.actionButton.setText("接入");
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setTag(address);
        }
    }

    @Override
    public int getItemCount() {
        // Reads the list of the active mode only, so the list for the other mode may be unset.
        if (sessionMode) {
            return sessions.size();
        } else {
            return udpPeers.size();
        }
    }

    class SessionTag {
        public SessionTag(Session session, String text) {
            this.session = session;
            this.text = text;
        }

        Session session;
        String text;
    }

    @Override
    public void onClick(View view) {
        if (((Button) view).getText().equals("接入")) {
            HostAddress address = (HostAddress) view.getTag();
            // Client role: connects to the peer's host address; heartbeat and close both post
            // message 0, toggling the waiting dialog.
            connection = new SyncSocket();
            connection.connect(address.getAddress().getHostAddress(), connection.new SyncCallback() {
                @Override
                public void onHeartbeat() {
                    handler.obtainMessage(0).sendToTarget();
                }

                @Override
                public void onClosed() {
                    handler.obtainMessage(0).sendToTarget();
                }

                @Override
                public void onSessionReceived() {
                    ConsoleLog.logError("", "接受完成");
                }
            }, context);
        } else if (!((Button) view).getText().equals("刷新") && ((Button) view).getText().equals("局域网转移")) {
            // This branch handles the transfer button that bindItem puts on session rows.
            SessionTag tag = (SessionTag) view.getTag();
            sender = new LanDiscovery();
            // The last offer's server may still listen on the port once its transfer ended.
            if (connection != null) {
                connection.stop();
            }
            connection = new SyncSocket();

            // The cancel button stops both discovery and the server; the dialog shows the address
            // from PrefUtil.getIpAddress for the other machine to use.
            final MessageDialog dialog = AlertUtils.showSingleAlert(context, "转移等待中，请等待其他考试机接入！[" + PrefUtil.getIpAddress(context) + "]", "取消等待", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sender.stopListening();
                    connection.stop();
                }
            });

            try {
                // The row's text is handed to discovery as its reply content; responses get no
                // handling here.
                sender.listenForSearch(tag.text, sender.new DiscoveryCallback() {
                    @Override
                    public void onResponse(InetAddress address, String message) {

                    }
                });

                // On a peer heartbeat the wait dialog closes, discovery stops, and the session is
                // parked in pendingSession before message 1 is posted, so the confirm dialog can
                // send it.
                connection.startServer(connection.new SyncCallback() {
                    @Override
                    public void onHeartbeat() {
                        dialog.dismiss();
                        sender.stopListening();
                        pendingSession = tag.session;
                        handler.obtainMessage(1).sendToTarget();
                    }

                    @Override
                    public void onClosed() {
                        // Message 1 here dismisses the confirm dialog if one is showing; the
                        // Handler then also clears pendingSession.
                        handler.obtainMessage(1).sendToTarget();
                        pendingSession = null;
                    }

                    @Override
                    public void onSessionReceived() {
                        ConsoleLog.logError("", "发送完成");
                    }
                });
            }catch (IOException e){
                // If discovery or the server start throws, the wait dialog is closed.
                e.printStackTrace();
                dialog.dismiss();
            }
        }
    }

    /**
     * Caches the root, text and button of each inflated row for rebinding.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView infoText;
        Button actionButton;

        public ItemViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;
            infoText = (TextView) itemView.findViewById(R.id.candidateinfolist_item_tv);
            actionButton = (Button) itemView.findViewById(R.id.candidateinfolist_item_btn);
        }
    }

}
